// Stand-in for the web engine of the WebViews the app makes itself (stubs/engine): Robolectric's
// WebView loads no page and runs no script, so the test host hands each such WebView to Debian's
// headless Chromium, driven by playwright-core. One JSON request a line on stdin, one answer a line
// on stdout ({id, ...}); main-frame navigations are told as {event: "nav", view, url}.
//   load {view, url, cookies, width, height, ua}  -> {url, status, cookies: [{name, value}]} or {error}
//   eval {view, js}                               -> {value}: the result as JSON text, "null" when none
//   reload {view}, back {view}                    -> as load
//   close {view}
const { chromium } = require('playwright-core');
const readline = require('readline');

const pages = new Map();
let browser;

function send(message) {
  process.stdout.write(JSON.stringify(message) + '\n');
}

async function page(m) {
  let p = pages.get(m.view);
  if (!p) {
    const context = await browser.newContext({
      viewport: { width: Math.max(1, m.width || 360), height: Math.max(1, m.height || 640) },
      userAgent: m.ua || undefined,
    });
    p = await context.newPage();
    p.on('framenavigated', (frame) => {
      if (frame === p.mainFrame()) send({ event: 'nav', view: m.view, url: frame.url() });
    });
    pages.set(m.view, p);
  }
  return p;
}

async function loaded(p, response) {
  const cookies = (await p.context().cookies(p.url())).map((c) => ({ name: c.name, value: c.value }));
  return { url: p.url(), status: response ? response.status() : 0, cookies };
}

async function handle(m) {
  try {
    if (m.op === 'load') {
      const p = await page(m);
      await p.context().clearCookies();
      const cookies = (m.cookies || '').split(';').map((s) => s.trim()).filter((s) => s.includes('='))
        .map((s) => ({ name: s.slice(0, s.indexOf('=')), value: s.slice(s.indexOf('=') + 1), url: m.url }));
      if (cookies.length) await p.context().addCookies(cookies);
      const response = await p.goto(m.url, { waitUntil: 'load', timeout: m.timeout || 60000 });
      send({ id: m.id, ...(await loaded(p, response)) });
    } else if (m.op === 'eval') {
      const value = await (await page(m)).evaluate(m.js);
      send({ id: m.id, value: value === undefined ? 'null' : JSON.stringify(value) });
    } else if (m.op === 'reload' || m.op === 'back') {
      const p = await page(m);
      const response = m.op === 'reload' ? await p.reload({ waitUntil: 'load' }) : await p.goBack({ waitUntil: 'load' });
      send({ id: m.id, ...(await loaded(p, response)) });
    } else if (m.op === 'close') {
      const p = pages.get(m.view);
      pages.delete(m.view);
      if (p) await p.context().close();
      send({ id: m.id });
    }
  } catch (e) {
    send({ id: m.id, error: String(e.message || e).split('\n')[0] });
  }
}

(async () => {
  browser = await chromium.launch({
    executablePath: process.env.CHROMIUM || '/usr/bin/chromium',
    args: ['--no-sandbox', '--disable-gpu', '--disable-quic', '--no-first-run', '--disable-background-networking',
      '--disable-component-update', '--disable-sync'],
  });
  send({ event: 'ready' });
  const lines = readline.createInterface({ input: process.stdin });
  lines.on('line', (line) => handle(JSON.parse(line)));
  lines.on('close', () => browser.close().then(() => process.exit(0)));
})();
