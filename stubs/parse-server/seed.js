// Seed loader of the local backend stand-in for the app's hosted Parse backend. Through the REST API
// with the master key it deletes every row of the seeded classes, of Coupon, _Session and _Installation (so each
// run starts from the same state), uploads the images that seed.json names as Parse files, and
// recreates the rows of seed.json with their fixed objectIds. Run by start.sh once the server answers.
const fs = require('fs');
const path = require('path');

const SERVER = process.env.AUDIA_PARSE_URL || 'http://localhost:1337/parse';
const HEADERS = { 'X-Parse-Application-Id': 'audia', 'X-Parse-Master-Key': 'audia-master-key' };
const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));
delete seed._comment;

async function call(method, url, body, type) {
  const res = await fetch(SERVER + url, {
    method,
    headers: Object.assign({ 'Content-Type': type || 'application/json' }, HEADERS),
    body: body === undefined ? undefined : type ? body : JSON.stringify(body),
  });
  const json = await res.json();
  if (!res.ok) throw new Error(method + ' ' + url + ': ' + res.status + ' ' + JSON.stringify(json));
  return json;
}

function route(className) {
  return { _User: '/users', _Role: '/roles', _Session: '/sessions', _Installation: '/installations' }[className] || '/classes/' + className;
}

async function wipe(className) {
  const found = await call('GET', route(className) + '?keys=objectId&limit=10000');
  const requests = found.results.map(function (o) {
    return { method: 'DELETE', path: '/parse' + route(className) + '/' + o.objectId };
  });
  for (let i = 0; i < requests.length; i += 50) {
    for (const r of await call('POST', '/batch', { requests: requests.slice(i, i + 50) })) {
      if (r.error) throw new Error('delete in ' + className + ': ' + JSON.stringify(r.error));
    }
  }
}

// Turns the shorthands of seed.json into REST values: "@File:name", "@Geo:lat,lon", "@Date:iso", "@Class:id".
function expand(value, files) {
  if (Array.isArray(value)) return value.map(function (v) { return expand(v, files); });
  if (value && typeof value === 'object') {
    const out = {};
    for (const k of Object.keys(value)) out[k] = expand(value[k], files);
    return out;
  }
  if (typeof value !== 'string' || value[0] !== '@') return value;
  const sep = value.indexOf(':');
  const kind = value.slice(1, sep);
  const arg = value.slice(sep + 1);
  if (kind === 'File') return { __type: 'File', name: files[arg].name, url: files[arg].url };
  if (kind === 'Date') return { __type: 'Date', iso: new Date(arg).toISOString() };
  if (kind === 'Geo') {
    const ll = arg.split(',').map(Number);
    return { __type: 'GeoPoint', latitude: ll[0], longitude: ll[1] };
  }
  return { __type: 'Pointer', className: kind, objectId: arg };
}

async function main() {
  // Clients may not create classes: Coupon (written by the app) must exist before its first save.
  const schemas = (await call('GET', '/schemas')).results.map(function (s) { return s.className; });
  if (schemas.indexOf('Coupon') < 0) {
    await call('POST', '/schemas/Coupon', { className: 'Coupon', fields: {
      deal: { type: 'Pointer', targetClass: 'Deal' },
      user: { type: 'Pointer', targetClass: '_User' },
      statusNumber: { type: 'Number' },
      paypalTransaction: { type: 'Object' },
    } });
  }
  const classes = Object.keys(seed);
  for (const c of ['Coupon', '_Session', '_Installation'].concat(classes)) {
    if (c === 'Coupon' || c[0] === '_' || schemas.indexOf(c) >= 0) await wipe(c);
  }

  const files = {};
  const names = JSON.stringify(seed).match(/@File:[^"]+/g) || [];
  for (const name of new Set(names.map(function (n) { return n.slice(6); }))) {
    const data = fs.readFileSync(path.join(__dirname, 'images', name));
    files[name] = await call('POST', '/files/' + name, data, 'image/png');
  }

  let count = 0;
  for (const c of classes) {
    for (const row of seed[c]) {
      await call('POST', route(c), expand(row, files));
      count++;
    }
  }
  console.log('Seeded ' + count + ' rows in ' + classes.join(', ') + '; ' + Object.keys(files).length + ' files');
}

main().catch(function (err) {
  console.error(err.message || err);
  process.exit(1);
});
