// Stand-in for Branch's link API (Branch's own servers cannot be reached here), for local tests.
// POST /v1/url creates a link and keeps its data; POST /v1/install and /v1/open return the data of
// the link they name; GET /links lists the links made. Other endpoints answer {} or fresh ids.
// HTTPS on 127.0.0.1:8443 with the key and certificate that scripts/services.sh makes in .services/.
const https = require('https');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const env = process.env;
const dir = env.SERVICES_DIR || path.join(__dirname, '..', '..', '.services');
const port = Number(env.BRANCH_PORT || 8443);
const origin = `https://127.0.0.1:${port}`;
const store = path.join(dir, 'branch-links.json');

const links = fs.existsSync(store) ? JSON.parse(fs.readFileSync(store, 'utf8')) : {};
const randomId = (bytes = 8) => crypto.randomBytes(bytes).toString('hex');
const getLink = (id) => (Object.hasOwn(links, id) ? links[id] : null);

function parseData(data) {
  if (typeof data !== 'string') return data || {};
  try { return JSON.parse(data); } catch { return {}; }
}

function createLink(body) {
  const id = body.alias || randomId(6);
  if (!getLink(id)) {
    const data = parseData(body.data);
    for (const key of ['channel', 'feature', 'campaign', 'stage', 'tags']) {
      if (body[key] !== undefined && body[key] !== '') data[`~${key}`] = body[key];
    }
    links[id] = { url: `${origin}/l/${id}`, data, created: new Date().toISOString() };
    fs.writeFileSync(store, JSON.stringify(links, null, 2));
  }
  return { url: links[id].url };
}

// The link named by the request: a link URL (possibly with a query) or a bare id.
function findLink(body) {
  for (const key of ['android_app_link_url', 'external_intent_uri', 'link_identifier', 'link_click_id']) {
    const value = body[key];
    if (typeof value !== 'string' || !value) continue;
    const match = /\/l\/([^/?#]+)/.exec(value);
    const link = getLink(match ? decodeURIComponent(match[1]) : value);
    if (link) return link;
  }
  return null;
}

function session(body, install) {
  const link = findLink(body);
  const data = link
    ? { ...link.data, '+clicked_branch_link': true, '+is_first_session': install, '~referring_link': link.url }
    : { '+clicked_branch_link': false, '+is_first_session': install };
  return { ...ids(body), link: link ? link.url : '', data: JSON.stringify(data) };
}

// Branch 5.0.1 reads identity_id and device_fingerprint_id; newer SDKs the randomized_* names.
function ids(body) {
  const identity = body.identity_id || body.randomized_bundle_token || randomId();
  const device = body.device_fingerprint_id || body.randomized_device_token || randomId();
  return {
    session_id: randomId(),
    identity_id: identity,
    device_fingerprint_id: device,
    randomized_bundle_token: identity,
    randomized_device_token: device,
  };
}

function route(method, url, body) {
  const p = url.split('?')[0];
  if (method === 'POST' && p === '/v1/url') return createLink(body);
  if (method === 'POST' && p === '/v1/install') return session(body, true);
  if (method === 'POST' && p === '/v1/open') return session(body, false);
  if (method === 'GET' && p === '/links') return links;
  if (method === 'GET' && p.startsWith('/l/')) return getLink(decodeURIComponent(p.slice(3))) || {};
  if (p === '/v1/profile' || p === '/v1/logout') return { ...ids(body), identity: body.identity, link: '' };
  return {};
}

const server = https.createServer({
  key: fs.readFileSync(env.BRANCH_KEY || path.join(dir, 'branch-key.pem')),
  cert: fs.readFileSync(env.BRANCH_CERT || path.join(dir, 'branch-cert.pem')),
}, (req, res) => {
  let raw = '';
  req.on('data', (c) => { raw += c; });
  req.on('end', () => {
    let body = {};
    try { body = raw ? JSON.parse(raw) : {}; } catch { body = {}; }
    const answer = JSON.stringify(route(req.method, req.url, body));
    console.log(`${new Date().toISOString()} ${req.method} ${req.url} ${raw.length}B`);
    res.writeHead(200, { 'Content-Type': 'application/json' });
    res.end(answer);
  });
});

server.listen(port, '127.0.0.1', () => console.log(`Branch API stand-in on ${origin}`));
