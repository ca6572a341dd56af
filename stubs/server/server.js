// Stand-in for the dispatch and map server: the socket.io events the driver app sends, the banner
// images and the geocoding route, worked out from its own small data (data.json).
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { Server } = require('socket.io');

const data = require('./data.json');
const port = Number(process.env.PORT || 8787);
const drivers = {};                                      // "fleet/plate" -> {status, deposits}
const queues = Object.fromEntries(data.stands.map(s => [s.id, []]));
const mapTokens = new Set();
let lastBookId = 0;

const km = (lat1, lon1, lat2, lon2) => {
  const r = Math.PI / 180, a = Math.sin((lat2 - lat1) * r / 2) ** 2
    + Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.sin((lon2 - lon1) * r / 2) ** 2;
  return 12742 * Math.asin(Math.sqrt(a));
};
const zoneAt = (lat, lon) => data.zones.find(({ box: [a, b, c, d] }) => lat >= a && lat <= c && lon >= b && lon <= d);
const leaveQueues = key => Object.values(queues).forEach(q => q.includes(key) && q.splice(q.indexOf(key), 1));

const events = {
  bookIn: (d, socket) => { d.status = 1; setImmediate(() => socket.emit('location', { success: true, response: {} })); return 1; },
  bookOff: (d) => { d.status = 2; leaveQueues(d.key); return 1; },
  getMapToken: () => { const token = crypto.randomBytes(16).toString('hex'); mapTokens.add(token); return { token }; },
  getAccessToken: () => ({ token: crypto.randomBytes(16).toString('hex'), expiresAt: Date.now() + 3600 * 1000 }),
  getListQueue: (d, socket, { lat, lon }) => data.stands
    .filter(s => km(lat, lon, s.lat, s.lon) <= data.standRadiusKm).map(({ id, name }) => ({ id, name })),
  joinQueue: (d, socket, { queueId }) => {
    if (!queues[queueId]) return { code: 0 };
    leaveQueues(d.key);
    queues[queueId].push(d.key);
    return { code: 1, position: queues[queueId].length, queueId };
  },
  leaveQueue: (d) => { leaveQueues(d.key); return { code: 1 }; },
  getPosition: (d, socket, { queueId }) => String((queues[queueId] || []).indexOf(d.key) + 1),
  getBannerAds: () => ({ response: data.banners }),
  checkDriverBalance: (d, socket, { geo: [lon, lat] }) => {
    const zone = zoneAt(lat, lon);
    if (!zone) return { code: true };
    const deposit = d.deposits.find(v => v.currencyISO === zone.currency);
    return { code: Number(deposit ? deposit.value : 0) >= zone.minDeposit, zoneCurrencyISO: zone.currency,
             driverDeposit: { valueByCurrencies: d.deposits } };
  },
  cabHailing: (d, socket, booking) => {
    const [lon, lat] = booking.pickup.geo;
    if (!(data.fleets[d.fleetId] || {}).hailing) return { code: -1 };
    if (d.status !== 1) return { code: 2 };
    if (!zoneAt(lat, lon)) return { code: 3 };
    return { code: 1, bookId: 'B' + String(++lastBookId).padStart(5, '0'), tip: data.fleets[d.fleetId].tip,
             request: { serviceActive: data.services.length > 0, services: data.services } };
  },
};

function geocoding(req, res, url) {
  if (!mapTokens.has(req.headers.authorization)) return res.writeHead(401).end();
  const [lat, lon] = url.searchParams.get('latlng').split(',').map(Number);
  const place = data.places.reduce((a, b) => km(lat, lon, a.lat, a.lon) <= km(lat, lon, b.lat, b.lon) ? a : b);
  res.writeHead(200, { 'Content-Type': 'application/json' })
    .end(JSON.stringify({ searchDetail: { address: place.address, geo: [lon, lat] } }));
}

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost');
  if (url.pathname === '/geocoding') return geocoding(req, res, url);
  const file = path.join(__dirname, 'images', path.basename(url.pathname));
  if (url.pathname.startsWith('/images/') && fs.existsSync(file)) {
    return res.writeHead(200, { 'Content-Type': 'image/png' }).end(fs.readFileSync(file));
  }
  res.writeHead(404).end();
});

new Server(server).on('connection', socket => {
  const { fleetId, plate } = socket.handshake.query;
  const key = fleetId + '/' + plate;
  const d = drivers[key] = drivers[key] || { key, fleetId, status: 2, deposits: data.deposits.map(v => ({ ...v })) };
  for (const [event, handle] of Object.entries(events)) {
    socket.on(event, (...args) => {
      const ack = args.pop();
      const response = handle(d, socket, args[0] || {});
      console.log(`${key} ${event} ${JSON.stringify(args[0] || {})} -> ${JSON.stringify(response)}`);
      ack({ success: true, response });
    });
  }
});

server.listen(port, () => console.log(`dispatch stand-in on port ${port}`));
