// Stand-in for the roadside-help service's backend, which can't be had here: the REST paths and
// socket events that the Android client and its specialists use, with all state in memory.
// Settings: PORT (default 3000; 0 takes a free one), ADMIN_PHONES (comma-separated admin phones).
// It listens on 127.0.0.1 and prints "listening on <port>" once it does.
const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');
const data = require('./data.json');

const users = [];
const tokens = new Map();
const orders = [];
const messages = [];
const privateMessages = [];
const unlockRequests = [];
const coins = new Map();
const locations = new Map();
const admins = (process.env.ADMIN_PHONES || '').split(',').map(p => p.trim()).filter(Boolean);
let nextId = 1;

const room = userId => `user:${userId}`;

function newUser(fields) {
  const user = { id: nextId++, token: crypto.randomBytes(16).toString('hex'), ...fields };
  users.push(user);
  tokens.set(user.token, user);
  return user;
}

function profile(user) {
  return { id: user.id, phone: user.phone, referral_link: `https://sos-service.example/r/${user.id}`, is_admin: admins.includes(user.phone) };
}

function signedIn(user) {
  return { access_token: user.token, user: profile(user) };
}

function deliver(message) {
  privateMessages.push(message);
  io.to(room(message.to_user_id)).emit('private_message', message);
  return message;
}

function findOrder(id) {
  return orders.find(o => o.id === Number(id));
}

const needUser = handle => (req, body, me, id) => (me ? handle(req, body, me, id) : [401, { error: 'token required' }]);
const needAccount = handle => needUser((req, body, me, id) => (me.guest ? [403, { error: 'account required' }] : handle(req, body, me, id)));
const needAdmin = handle => needAccount((req, body, me, id) => (profile(me).is_admin ? handle(req, body, me, id) : [403, { error: 'admins only' }]));
// The order's own client or its specialist.
const needParty = handle => needUser((req, body, me, id) => {
  const order = findOrder(id);
  if (!order) return [404, { error: 'no such order' }];
  if (me.id !== order.client_id && me.id !== order.master_id) return [403, { error: 'not your order' }];
  return handle(order, body);
});

const routes = [
  ['POST', /^\/auth\/guest-token$/, () => {
    const user = newUser({ guest: true });
    return [200, { token: user.token, user: { id: user.id } }];
  }],
  ['POST', /^\/client\/auth\/register$/, (req, body) => {
    if (!body.phone || !body.password) return [400, { error: 'phone and password required' }];
    if (users.some(u => u.phone === body.phone)) return [409, { error: 'phone already registered' }];
    return [201, signedIn(newUser({ phone: body.phone, password: body.password, name: body.name || body.phone }))];
  }],
  ['POST', /^\/client\/auth\/login$/, (req, body) => {
    const user = users.find(u => !u.guest && u.phone === body.phone);
    if (!user || user.password !== body.password) return [401, { error: 'wrong phone or password' }];
    return [200, signedIn(user)];
  }],
  ['GET', /^\/client\/auth\/profile$/, needAccount((req, body, me) => [200, { user: profile(me) }])],
  ['GET', /^\/sos\/categories$/, () => [200, data.categories.filter(c => c.is_active)]],
  // The whole list comes as an array; a category's as {category, services}.
  ['GET', /^\/services$/, req => {
    const category = req.query.get('category');
    if (!category) return [200, data.services];
    return [200, { category, services: data.services.filter(s => s.category === category) }];
  }],
  ['GET', /^\/config\/prices$/, () => [200, { price_text: data.services.map(s => `${s.name}: от ${s.base_price} ₽`).join('\n') }]],
  ['POST', /^\/orders\/sos$/, needUser((req, body, me) => {
    if (typeof body.lat !== 'number' || typeof body.lon !== 'number' || !body.category) return [400, { error: 'lat, lon and category required' }];
    const order = { id: nextId++, client_id: me.id, master_id: null, status: 'new', lat: body.lat, lon: body.lon, category: body.category, address_text: body.addressText || '' };
    orders.push(order);
    io.except(room(me.id)).emit('new_order', order);
    return [201, order];
  })],
  ['POST', /^\/orders\/(\d+)\/accept$/, needAccount((req, body, me, id) => {
    const order = findOrder(id);
    if (!order) return [404, { error: 'no such order' }];
    if (order.master_id) return [409, { error: 'order already accepted' }];
    Object.assign(order, { master_id: me.id, status: 'accepted' });
    const at = locations.get(me.id) || {};
    io.to(room(order.client_id)).emit('sos_accepted', { masterId: me.id, orderId: order.id, masterName: me.name, lat: at.lat, lon: at.lon });
    return [200, order];
  })],
  ['PATCH', /^\/orders\/(\d+)\/status$/, needParty((order, body) => {
    if (!body.status) return [400, { error: 'status required' }];
    order.status = body.status;
    return [200, order];
  })],
  ['POST', /^\/orders\/(\d+)\/finish$/, needParty((order, body) => {
    Object.assign(order, { status: body.isHelpSuccessful ? 'finished' : 'failed', amount: body.orderAmount, rating: body.rating, comment: body.comment });
    return [200, order];
  })],
  ['POST', /^\/chat\/messages$/, needUser((req, body, me) => {
    if (!body.text) return [400, { error: 'text required' }];
    const message = { id: nextId++, from_user_id: me.id, text: body.text, metadata: body.reply_to_id ? { reply_to_id: body.reply_to_id } : null, created_at: new Date().toISOString() };
    messages.push(message);
    return [201, message];
  })],
  ['GET', /^\/chat\/messages$/, needUser(req => {
    const limit = Number(req.query.get('limit')) || 20;
    const offset = Number(req.query.get('offset')) || 0;
    return [200, messages.slice().reverse().slice(offset, offset + limit)];
  })],
  ['POST', /^\/chat\/private\/(\d+)$/, needUser((req, body, me, to) => {
    if (!body.text) return [400, { error: 'text required' }];
    if (!users.some(u => u.id === Number(to))) return [404, { error: 'no such user' }];
    return [201, deliver({ id: nextId++, text: body.text, from_user_id: me.id, to_user_id: Number(to) })];
  })],
  ['POST', /^\/sos\/unlock-request$/, (req, body, me) => {
    if (!body.device_id) return [400, { error: 'device_id required' }];
    const request = { id: nextId++, device_id: body.device_id, reason: body.reason || '', user_id: me ? me.id : null, status: 'pending' };
    unlockRequests.push(request);
    return [201, request];
  }],
  ['POST', /^\/admin\/coin-rain$/, needAdmin((req, body) => {
    const coinIds = [];
    for (let i = 0; i < Math.min(Number(body.count) || 5, 50); i++) {
      coinIds.push(nextId);
      coins.set(nextId++, null);
    }
    io.emit('COIN_RAIN_STARTED', { coinIds });
    return [200, { coinIds }];
  })],
  ['GET', /^\/admin\/coins$/, needAdmin(() => [200, [...coins].map(([id, collectedBy]) => ({ id, collected_by: collectedBy }))])],
];

const server = http.createServer((req, res) => {
  let raw = '';
  req.on('data', chunk => { raw += chunk; });
  req.on('end', () => {
    const send = (status, body) => {
      res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
      res.end(JSON.stringify(body));
    };
    let body;
    try {
      body = raw ? JSON.parse(raw) : {};
    } catch (e) {
      return send(400, { error: 'body is not JSON' });
    }
    const url = new URL(req.url, 'http://localhost');
    req.query = url.searchParams;
    const bearer = /^Bearer (.+)$/.exec(req.headers.authorization || '');
    const me = bearer ? tokens.get(bearer[1]) : undefined;
    for (const [method, pattern, handle] of routes) {
      const match = pattern.exec(url.pathname);
      if (match && method === req.method) return send(...handle(req, body, me, match[1]));
    }
    send(404, { error: 'not found' });
  });
});

const io = new Server(server);
io.use((socket, next) => {
  const user = tokens.get(socket.handshake.query.token);
  if (!user) return next(new Error('unknown token'));
  socket.data.user = user;
  next();
});
io.on('connection', socket => {
  const me = socket.data.user;
  socket.join(room(me.id));
  // The app emits what it has just posted to chat/private: a message already kept is not delivered twice.
  socket.on('private_message', message => {
    if (!message || !message.text || privateMessages.some(m => m.id === message.id)) return;
    deliver({ id: nextId++, text: message.text, from_user_id: me.id, to_user_id: Number(message.to_user_id) });
  });
  socket.on('typing', to => io.to(room(Number(to))).emit('typing', { name: me.name || 'Клиент' }));
  socket.on('locationUpdate', at => {
    const point = { lat: Number(at.lat), lon: Number(at.lon) };
    locations.set(me.id, point);
    for (const order of orders) {
      if (order.master_id === me.id && order.status !== 'finished') io.to(room(order.client_id)).emit('locationUpdate', { userId: me.id, ...point });
    }
  });
  socket.on('coin_collected', coinId => {
    if (coins.get(Number(coinId)) === null) coins.set(Number(coinId), me.id);
  });
});

server.listen(process.env.PORT === undefined ? 3000 : Number(process.env.PORT), '127.0.0.1', () => {
  console.log(`listening on ${server.address().port}`);
});
