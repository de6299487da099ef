// Creates the app's classes (fields and permissions) on the local Parse Server and loads
// seed/devotions.json into Devotion, only when Devotion is empty. Uses the master key.
const zlib = require('zlib');
const devotions = require('./seed/devotions.json');

const env = process.env;
const base = env.PARSE_SERVER_URL || 'http://127.0.0.1:1337/parse';
const headers = {
  'X-Parse-Application-Id': env.PARSE_APP_ID || 'novenas-app',
  'X-Parse-Master-Key': env.PARSE_MASTER_KEY || 'novenas-master',
};

async function api(method, path, body, type = 'application/json') {
  const res = await fetch(base + path, {
    method,
    headers: { ...headers, 'Content-Type': type },
    body: body === undefined || Buffer.isBuffer(body) ? body : JSON.stringify(body),
  });
  const json = await res.json();
  if (!res.ok) {
    throw new Error(`${method} ${path}: ${res.status} ${JSON.stringify(json)}`);
  }
  return json;
}

const S = { type: 'String' }, N = { type: 'Number' }, D = { type: 'Date' }, A = { type: 'Array' };
const B = { type: 'Boolean' }, F = { type: 'File' };
const ptr = (targetClass) => ({ type: 'Pointer', targetClass });
const open = { '*': true };
const publicAll = { find: open, count: open, get: open, create: open, update: open, delete: open, addField: open };
const readOnly = { find: open, count: open, get: open, create: {}, update: {}, delete: {}, addField: {} };

const schemas = {
  Devotion: [readOnly, {
    title: S, history: S, introPrayer: S, dailyPrayers: A, concludingPrayer: S, startDate: D, endDate: D,
    feastDate: D, sortPriority: N, bundle: S, timesDevotionPrayed: N, tags: A, devotionImage: F, thumbnailFile: F,
  }],
  UserDevotion: [publicAll, {
    userRef: ptr('_User'), devotionRef: ptr('Devotion'), intention: S, lastPrayedDay: N,
    startedAt: D, finishedAt: D, reminderDateTime: D,
  }],
  Transaction: [publicAll, { userRef: ptr('_User'), price: N, platform: S, restored: B, type: S }],
  _User: [null, {
    firstName: S, lastName: S, fullName: S, daysPrayed: N, novenasPrayed: N, patronLevel: N,
    emailSubscribed: B, platform: S, defaultReminderTime: S, devotions: A,
  }],
};

async function ensureSchema(known, className, [clp, fields]) {
  const existing = known.find((s) => s.className === className);
  if (!existing) {
    await api('POST', `/schemas/${className}`, { className, fields, classLevelPermissions: clp });
    return;
  }
  const missing = Object.fromEntries(Object.entries(fields).filter(([k]) => !existing.fields[k]));
  if (Object.keys(missing).length) await api('PUT', `/schemas/${className}`, { className, fields: missing });
}

// A solid-colour RGB PNG.
const crcTable = Array.from({ length: 256 }, (_, n) => {
  for (let k = 0; k < 8; k++) n = n & 1 ? 0xedb88320 ^ (n >>> 1) : n >>> 1;
  return n >>> 0;
});
function crc32(buf) {
  let c = 0xffffffff;
  for (const b of buf) c = crcTable[(c ^ b) & 0xff] ^ (c >>> 8);
  return (c ^ 0xffffffff) >>> 0;
}
function chunk(type, data) {
  const len = Buffer.alloc(4), crc = Buffer.alloc(4);
  len.writeUInt32BE(data.length);
  crc.writeUInt32BE(crc32(Buffer.concat([Buffer.from(type), data])));
  return Buffer.concat([len, Buffer.from(type), data, crc]);
}
function solidPng(size, [r, g, b]) {
  const header = Buffer.alloc(13);
  header.writeUInt32BE(size, 0);
  header.writeUInt32BE(size, 4);
  header.set([8, 2, 0, 0, 0], 8); // 8 bits, RGB, deflate, no filter, no interlace
  const row = Buffer.alloc(1 + size * 3); // filter byte 0, then pixels
  for (let x = 0; x < size; x++) row.set([r, g, b], 1 + x * 3);
  return Buffer.concat([
    Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
    chunk('IHDR', header),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(size).fill(row)))),
    chunk('IEND', Buffer.alloc(0)),
  ]);
}

async function upload(name, png) {
  const file = await api('POST', `/files/${name}`, png, 'image/png');
  return { __type: 'File', name: file.name, url: file.url };
}

const colours = [[70, 110, 170], [200, 160, 60], [150, 60, 70], [60, 130, 90], [120, 90, 160], [210, 120, 80]];
const date = (iso) => ({ __type: 'Date', iso });

async function main() {
  const { results } = await api('GET', '/schemas');
  for (const [className, schema] of Object.entries(schemas)) await ensureSchema(results, className, schema);
  // Not count=1: on PostgreSQL an unconstrained count is an estimate, 0 until the table is analysed.
  const { results: existing } = await api('GET', '/classes/Devotion?limit=1&keys=objectId');
  if (existing.length) {
    console.log('Devotion is not empty; seed skipped');
    return;
  }
  for (const [i, d] of devotions.entries()) {
    const obj = { ...d, startDate: date(d.startDate), endDate: date(d.endDate), timesDevotionPrayed: 0 };
    if (d.feastDate) obj.feastDate = date(d.feastDate);
    if (i % 2 === 0) { // every other devotion gets an image and a thumbnail
      const colour = colours[(i / 2) % colours.length];
      obj.devotionImage = await upload(`devotion-${i + 1}.png`, solidPng(64, colour));
      obj.thumbnailFile = await upload(`devotion-${i + 1}-thumb.png`, solidPng(32, colour));
    }
    await api('POST', '/classes/Devotion', obj);
  }
  console.log(`Seeded ${devotions.length} devotions`);
}

main().catch((err) => {
  console.error(err.message);
  process.exit(1);
});
