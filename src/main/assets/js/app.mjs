// Wires the page to the app's bridge, window.WorkerDevice.
const device = window.WorkerDevice;
const $ = (id) => document.getElementById(id);
const menu = $('menu');

// The exchange document that Izvezi saves, Podeli kod shares and Uvezi reads back.
const exchange = () => JSON.stringify({ menu: menu.value });

$('dictate').onclick = () => device.dictate();

$('save-menu').onclick = () => {
  const lines = menu.value.split('\n');
  const canvas = document.createElement('canvas');
  canvas.width = 800;
  canvas.height = 40 + 32 * lines.length;
  const context = canvas.getContext('2d');
  context.fillStyle = '#ffffff';
  context.fillRect(0, 0, canvas.width, canvas.height);
  context.fillStyle = '#000000';
  context.font = '24px sans-serif';
  lines.forEach((line, i) => context.fillText(line, 20, 44 + 32 * i));
  device.saveMenu(canvas.toDataURL('image/png').split(',')[1]);
};

$('print').onclick = () => device.printPage('Dnevni meni');

$('export').onclick = () => device.saveExchange('dnevni-meni', exchange());

$('share').onclick = () => {
  const bytes = new TextEncoder().encode(exchange());
  device.sharePairCode('OD1.' + btoa(String.fromCharCode(...bytes)));
};

$('offer').onclick = () => device.saveBrochure(`ponuda-${$('lang').value}.pdf`);
$('examples').onclick = () => device.saveBrochure(`primeri-${$('lang').value}.pdf`);

$('import').onchange = async () => {
  const file = $('import').files[0];
  if (!file) return;
  try {
    menu.value = JSON.parse(await file.text()).menu ?? '';
  } catch {
    alert('Datoteka nije ispravna.');
  }
  $('import').value = '';
};

window.receiveSpeech = (text) => {
  menu.value += (menu.value && !menu.value.endsWith('\n') ? '\n' : '') + text;
};

const guest = () => location.hash.match(/^#guest\/hoteli\/([^/]+)$/);

const route = () => {
  const match = guest();
  $('guest').hidden = !match;
  $('worker').hidden = !!match;
  $('guest-id').textContent = match ? match[1] : '';
};

window.appBack = () => {
  if (!guest()) return false;
  history.replaceState(null, '', location.pathname);
  route();
  return true;
};

window.addEventListener('hashchange', route);
route();
