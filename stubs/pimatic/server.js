// Stand-in for a pimatic home-automation server (pimatic itself cannot be installed here), holding
// only what the app uses: a socket.io 2 endpoint that accepts the configured user and sends the
// devices, groups and pages of data.json, runs device actions on them and answers history queries,
// and /img/<file> behind HTTP basic auth for the camera card.
//
//   node server.js [--port 8080] [--host 127.0.0.1] [--user admin] [--password secret]
//
// Prints "listening on <port>" once it accepts connections (--port 0 picks a free port).
'use strict';

const fs = require('fs');
const http = require('http');
const path = require('path');

const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));
const options = {port: 8080, host: '127.0.0.1', user: data.user, password: data.password};
for (let i = 2; i + 1 < process.argv.length; i += 2) {
  options[process.argv[i].replace(/^--/, '')] = process.argv[i + 1];
}

// history: "deviceId/attributeName" -> [{time, value}], seeded from data.json's milliseconds ago
const started = Date.now();
const history = {};
for (const deviceId of Object.keys(data.history)) {
  for (const [attributeName, points] of Object.entries(data.history[deviceId])) {
    history[deviceId + '/' + attributeName] = points.map(([ago, value]) => ({time: started - ago, value}));
  }
}

// the attributes each action sets, from its parameters
const actions = {
  changeStateTo: (p) => ({state: p.state}),
  turnOn: (p, device) => (device.template === 'led-light' ? {power: 'on'} : {state: true}),
  turnOff: (p, device) => (device.template === 'led-light' ? {power: 'off'} : {state: false}),
  changeDimlevelTo: (p) => ({dimlevel: p.dimlevel, state: Number(p.dimlevel) > 0}),
  buttonPressed: (p) => ({button: p.buttonId}),
  setColor: (p) => ({color: p.colorCode}),
  setBrightness: (p) => ({brightness: p.brightnessValue}),
  startTimer: () => ({running: true}),
  stopTimer: () => ({running: false}),
  resetTimer: () => ({time: 0}),
  changeTemperatureTo: (p) => ({temperatureSetpoint: p.temperatureSetpoint}),
  moveToPosition: (p) => ({position: p.state}),
  changeHueSatTo: (p) => ({hue: p.hue, sat: p.sat}),
  changeCtTo: (p) => ({ct: p.ct}),
  changeInputTo: (p) => ({input: p.value}),
};

function convert(attribute, value) {
  if (value === undefined || value === null) throw new Error('missing value for ' + attribute.name);
  if (attribute.type === 'number') {
    const number = Number(value);
    if (Number.isNaN(number)) throw new Error(attribute.name + ' needs a number, not ' + value);
    return number;
  }
  if (attribute.type === 'boolean') return value === true || value === 'true';
  return String(value);
}

function callDeviceAction(params) {
  const device = data.devices.find((d) => d.id === params.deviceId);
  if (!device) throw new Error('unknown device ' + params.deviceId);
  if (!device.actions.some((a) => a.name === params.actionName) || !actions[params.actionName]) {
    throw new Error('unknown action ' + params.actionName + ' of ' + device.id);
  }
  const changes = actions[params.actionName](params, device);
  // every value is checked before any is set
  const updates = device.attributes.filter((a) => a.name in changes)
      .map((attribute) => [attribute, convert(attribute, changes[attribute.name])]);
  const time = Date.now();
  for (const [attribute, value] of updates) {
    if (attribute.value === value) continue;
    attribute.value = value;
    const key = device.id + '/' + attribute.name;
    (history[key] = history[key] || []).push({time, value});
    io.emit('deviceAttributeChanged', {deviceId: device.id, attributeName: attribute.name, time, value});
  }
}

function querySingleDeviceAttributeEvents(params) {
  const criteria = params.criteria || {};
  const after = criteria.after !== undefined ? Number(criteria.after) : -Infinity;
  const before = criteria.before !== undefined ? Number(criteria.before) : Infinity;
  const events = (history[params.deviceId + '/' + params.attributeName] || [])
      .filter((e) => e.time >= after && e.time <= before);
  const group = Number(criteria.groupByTime) || 0;
  if (group <= 0) return {events};
  // the average of each interval, at the interval's start
  const buckets = new Map();
  for (const e of events) {
    const start = Math.floor(e.time / group) * group;
    buckets.set(start, (buckets.get(start) || []).concat(Number(e.value)));
  }
  return {events: [...buckets].map(([time, values]) => ({time, value: values.reduce((a, b) => a + b, 0) / values.length}))};
}

const calls = {callDeviceAction, querySingleDeviceAttributeEvents};

function authorized(user, password) {
  return user === options.user && password === options.password;
}

const server = http.createServer((req, res) => {
  const file = /^\/img\/([\w.-]+)$/.exec(req.url);
  if (!file) {
    res.writeHead(404);
    return res.end();
  }
  const [user, password] = Buffer.from((req.headers.authorization || '').replace(/^Basic /, ''), 'base64')
      .toString().split(':');
  if (!authorized(user, password)) {
    res.writeHead(401, {'WWW-Authenticate': 'Basic realm="pimatic"'});
    return res.end();
  }
  fs.readFile(path.join(__dirname, 'img', file[1]), (err, image) => {
    res.writeHead(err ? 404 : 200, {'Content-Type': 'image/jpeg'});
    res.end(err ? undefined : image);
  });
});

const io = require('socket.io')(server, {serveClient: false});

io.use((socket, next) => {
  const query = socket.handshake.query;
  next(authorized(query.username, query.password) ? undefined : new Error('Authentication error'));
});

io.on('connection', (socket) => {
  socket.emit('devices', data.devices);
  socket.emit('groups', data.groups);
  socket.emit('pages', data.pages);
  socket.on('call', (call) => {
    try {
      if (!calls[call.action]) throw new Error('unknown call ' + call.action);
      const result = calls[call.action](call.params || {});
      socket.emit('callResult', Object.assign({id: call.id, success: true}, result && {result}));
    } catch (e) {
      socket.emit('callResult', {id: call.id, success: false, error: e.message});
    }
  });
});

server.listen(Number(options.port), options.host, () => {
  console.log('listening on ' + server.address().port);
});
