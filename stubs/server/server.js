// Stand-in servers for local runs: a small replacement for the app's own app server (port 8080) and for
// Couchbase Sync Gateway (port 4984). NOT the real servers: everything lives in memory for as long as this
// process runs. The sync side hands requests on to express-pouchdb (PouchDB Server) with an in-memory PouchDB
// and adds what Couchbase Lite 1.4.1 needs: Basic auth, channel routing, tombstone routing, no compression.
'use strict';

const express = require('express');
const expressPouchDB = require('express-pouchdb');
const wrappers = require('pouchdb-wrappers');
const PouchDB = require('pouchdb-core').plugin(require('pouchdb-adapter-memory'));

const HOST = '127.0.0.1';
const APP_PORT = 8080;
const SYNC_PORT = 4984;
const DB_NAME = 'helloworld';
const EARTH_RADIUS_M = 6371008.8;
const MD5 = /^[0-9a-f]{32}$/;

const accounts = new Map();   // md5(email) -> { email, passwordmd5 }
const syncUsers = new Map();  // md5(email) -> md5(password), the Basic credentials of the sync server
const locations = new Map();  // md5(email) -> { lat, lon, geohash, timestamp }

// ---------------------------------------------------------------- app server (8080)

const ERRORS = { 400: 'bad_request', 401: 'unauthorized', 404: 'not_found', 409: 'conflict', 500: 'server_error' };

function answer(res, status, body) {
  res.status(status).json(body);
}

function refuse(res, status, reason) {
  answer(res, status, { error: ERRORS[status] || 'bad_request', reason });
}

function failed(err, req, res, next) {  // express knows an error handler by its four parameters
  refuse(res, err.status || 500, err.message);
}

function isMd5(value) {
  return typeof value === 'string' && MD5.test(value);
}

// latitudeS/longitudeS of the query as numbers, or null.
function readPoint(query) {
  const lat = Number(query.latitudeS || NaN);
  const lon = Number(query.longitudeS || NaN);
  return Math.abs(lat) <= 90 && Math.abs(lon) <= 180 ? { lat, lon } : null;
}

// Standard geohash bits (longitude first, latitude in [-90, 90], longitude in [-180, 180]), 52 bits as one
// integer so that it fits a double exactly; the client reads it as a Double.
function geohash(lat, lon) {
  const value = [lon, lat], low = [-180, -90], high = [180, 90];
  let hash = 0;
  for (let i = 0; i < 52; i++) {
    const axis = i % 2;
    const middle = (low[axis] + high[axis]) / 2;
    const bit = value[axis] >= middle ? 1 : 0;
    if (bit) low[axis] = middle; else high[axis] = middle;
    hash = hash * 2 + bit;
  }
  return hash;
}

// Great-circle distance in metres (haversine).
function distance(a, b) {
  const rad = Math.PI / 180;
  const h = Math.sin((b.lat - a.lat) * rad / 2) ** 2 +
    Math.cos(a.lat * rad) * Math.cos(b.lat * rad) * Math.sin((b.lon - a.lon) * rad / 2) ** 2;
  return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(h)));
}

const appServer = express();
appServer.disable('x-powered-by');
appServer.use(express.json());

// 1. Register an account: {user_id, useridmd5, pass_word, passwordmd5}; 201 new, 409 existing.
appServer.post('/service/api/profile', (req, res) => {
  const { user_id: email, useridmd5, passwordmd5 } = req.body || {};
  if (typeof email !== 'string' || !email || !isMd5(useridmd5) || !isMd5(passwordmd5)) {
    return refuse(res, 400, 'user_id, useridmd5 and passwordmd5 are needed');
  }
  if (accounts.has(useridmd5)) return refuse(res, 409, 'account exists');
  accounts.set(useridmd5, { email, passwordmd5 });  // the plain-text pass_word is not kept
  answer(res, 201, { ok: true, useridmd5 });
});

// 2. Log in: 200 only for a registered pair.
appServer.get('/service/api/profile/:user/:password', (req, res) => {
  const account = accounts.get(req.params.user);
  if (!account || account.passwordmd5 !== req.params.password) {
    return refuse(res, 401, 'unknown user or wrong password');
  }
  answer(res, 200, { ok: true, useridmd5: req.params.user });
});

// 4. Create the sync user {user_id: md5(email), pass_word: md5(password)}; 201 new, 409 existing.
appServer.post('/app/api/postSyncRegister', (req, res) => {
  const { user_id: name, pass_word: password } = req.body || {};
  if (!isMd5(name) || !isMd5(password)) return refuse(res, 400, 'user_id and pass_word must be md5 strings');
  if (syncUsers.has(name)) return refuse(res, 409, 'sync user exists');
  syncUsers.set(name, password);
  answer(res, 201, { ok: true, name });
});

// 3. Does the sync user exist? 200 / 404.
appServer.get('/app/api/syncuser', (req, res) => {
  if (!isMd5(req.query.un)) return refuse(res, 400, 'un must be an md5 string');
  if (!syncUsers.has(req.query.un)) return refuse(res, 404, 'no such sync user');
  answer(res, 200, { ok: true, name: req.query.un });
});

// 5. Store my location (query latitudeS, longitudeS; empty body): 201.
appServer.post('/app/user/albs/:user', (req, res) => {
  const point = readPoint(req.query);
  if (!isMd5(req.params.user) || !point) return refuse(res, 400, 'md5 user, latitudeS and longitudeS are needed');
  const place = { ...point, geohash: geohash(point.lat, point.lon), timestamp: Date.now() };
  locations.set(req.params.user, place);
  answer(res, 201, { ok: true, geohash: place.geohash, timestamp: place.timestamp });
});

// 6. The other users whose stored location is within `range` metres of the given point, nearest first.
appServer.get('/app/user/albs/:user', (req, res) => {
  const point = readPoint(req.query);
  const range = Number(req.query.range || NaN);
  if (!isMd5(req.params.user) || !point || !(range >= 0)) {
    return refuse(res, 400, 'md5 user, latitudeS, longitudeS and range (metres) are needed');
  }
  const near = [...locations]
    .filter(([usernamemd5]) => usernamemd5 !== req.params.user)
    .map(([usernamemd5, place]) => ({ usernamemd5, timestamp: place.timestamp, geohash: place.geohash,
      metres: distance(point, place) }))
    .filter((person) => person.metres <= range)
    .sort((a, b) => a.metres - b.metres);
  answer(res, 200, near.map(({ metres, ...person }) => person));
});

appServer.use((req, res) => refuse(res, 404, 'no such call'));
appServer.use(failed);

// ---------------------------------------------------------------- sync server (4984)

const ROUTING_FIELDS = ['type', 'useridmd5', 'card_docid', 'helloto_useridmd5'];

// The channels a document is in, as the app's pulls expect them; runs inside PouchDB as a design-doc filter,
// so it must stay self-contained. '*' asks for every document, as on Sync Gateway.
function bychannel(doc, req) {
  if (String(doc._id).indexOf('_design/') === 0) return false;
  var wanted = String(req.query.channels || '').split(',').map(function (name) { return name.trim(); });
  var owner = doc.useridmd5;
  var channels = [];
  switch (doc.type) {
    case 'profile': channels = ['profile-' + owner]; break;
    case 'identity': channels = ['identitys-' + owner, 'identity-' + owner]; break;
    case 'card': channels = ['cards-' + owner]; break;
    case 'cardaction': channels = ['actions-' + doc.card_docid]; break;
    case 'hello': channels = ['hellosto-' + doc.helloto_useridmd5]; break;
  }
  return wanted.indexOf('*') !== -1 || channels.some(function (name) { return wanted.indexOf(name) !== -1; });
}

const designDoc = { _id: '_design/sync_gateway', filters: { bychannel: bychannel.toString() } };

function syncAuth(req, res, next) {
  const [, encoded] = /^Basic\s+(\S+)$/i.exec(req.headers.authorization || '') || [];
  const [, name, password] = /^([^:]*):(.*)$/.exec(Buffer.from(encoded || '', 'base64').toString()) || [];
  if (name && syncUsers.has(name) && syncUsers.get(name) === password) return next();
  res.set('WWW-Authenticate', 'Basic realm="helloworld"');
  refuse(res, 401, 'Invalid login');
}

// Only the one database is served, and its design document and the database itself can't be touched.
function guard(req, res, next) {
  const [database, first = ''] = req.path.split('/').slice(1).map(decodeURIComponent);
  const ownDatabase = database === DB_NAME || (req.path === '/' && req.method === 'GET');
  const databaseItself = !first && (req.method === 'PUT' || req.method === 'DELETE');
  if (!ownDatabase || databaseItself || first.startsWith('_design')) {
    return refuse(res, 404, 'missing');
  }
  next();
}

// Mend 1: Couchbase Lite sends `channels` in the POST body of _changes, express-pouchdb reads only the URL.
// A feed without a filter gets the channel filter for every document, so the design document never goes out.
function changesOptions(req, res, next) {
  for (const [key, value] of Object.entries(req.body || {})) {
    if (!(key in req.query)) req.query[key] = Array.isArray(value) ? value.join(',') : value;
  }
  if (!req.query.filter) {
    req.query.filter = 'sync_gateway/bychannel';
    req.query.channels = '*';
  }
  next();
}

// Mend 2: a deleted document arrives without a body; give the tombstone the routing fields of the revision it
// replaces so that it reaches the same channels (Sync Gateway keeps deleted documents in their channels).
async function previousRevision(db, doc, newEdits) {
  const revisions = doc._revisions;
  let rev = doc._rev;
  if (!newEdits) rev = revisions && revisions.ids.length > 1 ? `${revisions.start - 1}-${revisions.ids[1]}` : null;
  for (const options of rev ? [{ rev }, {}] : [{}]) {
    try {
      return await db.get(doc._id, options);
    } catch (err) {
      // not there: try the current revision next, or give up
    }
  }
  return null;
}

async function keepRoutingOnDelete(original, args) {
  for (const doc of args.docs) {
    if (!doc || !doc._deleted || !doc._id || ROUTING_FIELDS.some((field) => field in doc)) continue;
    const previous = await previousRevision(args.base, doc, args.options.new_edits !== false);
    for (const field of ROUTING_FIELDS) {
      if (previous && previous[field] !== undefined) doc[field] = previous[field];
    }
  }
  return original();
}

async function makeSyncServer() {
  // Mend 3: compression off, or gzip holds back the heartbeats of an idle longpoll.
  const pouchApp = expressPouchDB({ mode: 'minimumForPouchDB', overrideMode: { exclude: ['compression'] } });
  pouchApp.disable('x-powered-by');
  await pouchApp.setPouchDB(PouchDB);
  pouchApp.dbWrapper.registerWrapper((name, db, next) => {
    if (name === DB_NAME) wrappers.installWrapperMethods(db, { bulkDocs: keepRoutingOnDelete });
    return next();
  });
  await new PouchDB(DB_NAME).put(designDoc);

  const syncServer = express();
  syncServer.disable('x-powered-by');
  syncServer.use(syncAuth, guard);
  syncServer.get(`/${DB_NAME}/_changes`, changesOptions);
  syncServer.post(`/${DB_NAME}/_changes`, express.json({ limit: '1mb' }), changesOptions);
  syncServer.use(pouchApp);
  syncServer.use(failed);
  return syncServer;
}

// ---------------------------------------------------------------- start and stop

function listen(app, port) {
  return new Promise((resolve, reject) => {
    const server = app.listen(port, HOST, () => resolve(server));
    server.once('error', reject);
  });
}

async function main() {
  const servers = [await listen(appServer, APP_PORT), await listen(await makeSyncServer(), SYNC_PORT)];
  console.log(`stand-in servers listening on ${APP_PORT} and ${SYNC_PORT}`);
  const stop = () => {
    Promise.all(servers.map((server) => new Promise((resolve) => {
      server.close(resolve);
      server.closeAllConnections();
    }))).then(() => process.exit(0));
  };
  process.once('SIGTERM', stop);
  process.once('SIGINT', stop);
}

main().catch((err) => {
  console.error(`stand-in servers could not start: ${err.message}`);
  process.exit(1);
});
