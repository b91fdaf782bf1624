// The page: talks to the app through window.DalneviaNative (Bridge). Every call is
// method(id, argsJson) and is answered once by the event "answer" {id, value} or {id, error};
// the app's events arrive through window.DalneviaPage.on(name, body).
(function () {
  'use strict';

  var native = window.DalneviaNative;
  var pending = {};
  var seq = 0;
  var handlers = {};
  var params = new URLSearchParams(location.search);
  var S = {
    form: params.get('form') || 'tv', stack: [{ name: 'home' }], gen: 0,
    home: null, highlightsRev: null, ready: {}, control: null, update: null,
    sync: null, code: null, pair: null, incoming: null, check: null, report: { reasons: {} },
    keysInTest: 0, testing: false
  };

  function call(method, args) {
    return new Promise(function (resolve, reject) {
      var id = 'r' + (++seq);
      pending[id] = { resolve: resolve, reject: reject };
      try {
        native[method](id, JSON.stringify(args || {}));
      } catch (e) {
        delete pending[id];
        reject(e);
      }
    });
  }

  // Calls whose answer nothing waits for.
  function tell(method, args) {
    try { native[method]('', JSON.stringify(args || {})); } catch (e) { /* no app */ }
  }

  window.DalneviaPage = {
    on: function (name, body) {
      var h = handlers[name];
      if (!h) return;
      try { h(body || {}); } catch (e) { console.error(name + ': ' + e); }
    }
  };

  handlers.answer = function (b) {
    var p = pending[b.id];
    if (!p) return;
    delete pending[b.id];
    if ('error' in b) p.reject(new Error(b.error)); else p.resolve(b.value);
  };

  // ------------------------------------------------------------------ drawing

  function el(tag, props, kids) {
    var e = document.createElement(tag);
    Object.keys(props || {}).forEach(function (k) {
      var v = props[k];
      if (k === 'text') e.textContent = v;
      else if (k === 'cls') e.className = v;
      else if (k === 'on') e.addEventListener('click', v);
      else if (k === 'key') e.dataset.key = v;
      else e.setAttribute(k, v);
    });
    (kids || []).forEach(function (c) {
      if (c) e.appendChild(typeof c === 'string' ? document.createTextNode(c) : c);
    });
    return e;
  }
  function btn(text, fn, key) { return el('button', { text: text, on: fn, key: key || text }); }
  function p(text, cls) { return el('p', { text: text, cls: cls || '' }); }
  function h1(text) { return el('h1', { text: text }); }
  function h2(text) { return el('h2', { text: text }); }
  function view() { return document.getElementById('view'); }
  function top() { return S.stack[S.stack.length - 1]; }
  function fail(e) { return p(String(e && e.message || e), 'error'); }

  // Replaces the screen; the element that had focus keeps it when it is drawn again.
  function show(nodes, gen) {
    if (gen !== undefined && gen !== S.gen) return;
    var v = view();
    var had = document.activeElement && v.contains(document.activeElement) ? document.activeElement.dataset.key : null;
    v.textContent = '';
    nodes.forEach(function (n) { if (n) v.appendChild(n); });
    var again = had ? v.querySelector('[data-key="' + CSS.escape(had) + '"]') : null;
    if (again) again.focus();
    else if (!v.contains(document.activeElement)) focusFirst(v);
  }
  function focusFirst(root) {
    var f = root.querySelector('button, input, select, textarea');
    if (f) f.focus();
  }

  function clock(ms) {
    return new Date(ms).toLocaleTimeString([], { hour: 'numeric', minute: '2-digit' });
  }
  function score(t, g) {
    return t && t.score != null && t.score !== '' && g.state !== 'pre' ? ' ' + t.score : '';
  }
  function gameLine(g) {
    var name = g.home && g.away
      ? g.away.short + score(g.away, g) + ' at ' + g.home.short + score(g.home, g)
      : (g.title || g.short || g.id);
    var when = g.state === 'pre' ? clock(g.start) : (g.detail || g.state);
    var bits = [name, when];
    if (g.groupName || g.league) bits.push(g.groupName || g.league);
    var ready = S.ready[g.id] || g.ready;
    if (ready === 'ok') bits.push('✓ streams ready');
    else if (ready === 'no') bits.push('no working stream yet');
    else if (ready === 'checking') bits.push('checking streams');
    if (g.full) bits.push(g.full.label);
    if (g.fav) bits.push('★');
    return bits.join(' · ');
  }
  function gameButton(g) {
    var b = btn(gameLine(g), function () { go('game', g.id); }, 'g:' + g.id);
    b.className = 'game' + (g.state === 'in' || g.state === 'break' ? ' live' : '');
    b.dataset.game = g.id;
    b.game = g;
    return b;
  }
  function games(out, title, list) {
    if (!list || !list.length) return;
    if (title) out.push(h2(title));
    list.forEach(function (g) { out.push(gameButton(g)); });
  }

  // ------------------------------------------------------------------ moving between screens

  var screens = {};

  function go(name, arg) {
    S.stack.push({ name: name, arg: arg });
    open();
  }
  function open() {
    var t = top();
    S.gen++;
    // A household code on show is withdrawn when its screen (and its device list) is left.
    if (S.code && t.name !== 'sync' && t.name !== 'devices') {
      S.code = null;
      call('sync', { name: 'syncCodeStop' }).catch(function () {});
    }
    tell('screen', { name: t.name });
    screens[t.name](t.arg, S.gen);
  }
  function back() {
    if (S.stack.length > 1) { S.stack.pop(); open(); }
    else if (top().name !== 'home') { S.stack = [{ name: 'home' }]; open(); }
  }
  function again() { if (!S.testing) screens[top().name](top().arg, ++S.gen); }

  // ------------------------------------------------------------------ home

  function askHome() {
    clearTimeout(S.homeAgain);
    call('home', { seen: S.highlightsRev }).then(function (h) {
      if (Array.isArray(h.highlights)) S.highlightsRev = h.highlightsRev;
      else if (S.home) h.highlights = S.home.highlights;
      S.home = h;
      if (top().name === 'home') drawHome(S.gen);
      // A home still loading is asked again; the "home" event may come first.
      if (h.loading) S.homeAgain = setTimeout(askHome, 3000);
    }).catch(function (e) {
      if (top().name === 'home' && !S.home) show([fail(e)]);
    });
  }

  function drawHome(gen) {
    var h = S.home;
    if (!h) return show([h1('Today'), p('Loading…', 'dim')], gen);
    var out = [h1('Today')];
    if (h.loading) out.push(p('Getting today’s games…', 'dim'));
    if (h.unread) out.push(p('Today’s schedule couldn’t be read. It will be tried again.', 'error'));
    games(out, 'Live now', h.live);
    games(out, 'Your teams', h.teams);
    (h.groups || []).forEach(function (g) {
      games(out, g.name + (g.live ? ' · ' + g.live + ' live' : ''), g.games);
    });
    games(out, 'Highlights', h.highlights);
    if (!h.loading && !(h.groups || []).length && !(h.live || []).length)
      out.push(p('No games today in the leagues you show.', 'dim'));
    show(out, gen);
  }

  screens.home = function (arg, gen) {
    drawHome(gen);
    askHome();
  };

  // ------------------------------------------------------------------ schedule and sports

  function dayName(offset) {
    if (offset === -1) return 'Yesterday';
    if (offset === 0) return 'Today';
    if (offset === 1) return 'Tomorrow';
    return new Date(Date.now() + offset * 86400000).toLocaleDateString([], { weekday: 'long' });
  }

  screens.schedule = function (arg, gen) {
    var offset = arg || 0;
    var days = el('div', { cls: 'row' });
    for (var i = -1; i <= 6; i++) {
      (function (o) {
        var b = btn(dayName(o), function () { top().arg = o; again(); }, 'd:' + o);
        if (o === offset) b.className = 'on';
        days.appendChild(b);
      })(i);
    }
    show([h1('Schedule'), days, p('Loading…', 'dim')], gen);
    call('schedule', { offset: offset }).then(function (d) {
      var out = [h1('Schedule · ' + dayName(offset)), days];
      var byLeague = {};
      var order = [];
      (d.games || []).forEach(function (g) {
        var k = g.groupName || g.league || '';
        if (!byLeague[k]) { byLeague[k] = []; order.push(k); }
        byLeague[k].push(g);
      });
      order.forEach(function (k) { games(out, k, byLeague[k]); });
      if (!order.length) out.push(p('No games on this day.', 'dim'));
      show(out, gen);
    }).catch(function (e) { show([h1('Schedule'), days, fail(e)], gen); });
  };

  function settings() { return call('settings'); }

  screens.sports = function (arg, gen) {
    show([h1('Sports'), p('Loading…', 'dim')], gen);
    Promise.all([settings(), call('homeCounts')]).then(function (r) {
      var counts = r[1];
      var out = [h1('Sports')];
      r[0].leagues.forEach(function (l) {
        if (!l.shown) return;
        var today = counts.today[l.id], live = counts.live[l.id];
        out.push(btn(l.name + (live ? ' · ' + live + ' live' : '') + (today ? ' · ' + today + ' today' : ''),
          function () { go('sport', l.id); }, 's:' + l.id));
      });
      show(out, gen);
    }).catch(function (e) { show([h1('Sports'), fail(e)], gen); });
  };

  screens.sport = function (id, gen) {
    show([h1('…'), p('Loading…', 'dim')], gen);
    call('sport', { id: id }).then(function (s) {
      var out = [h1(s.name || id)];
      (s.days || []).forEach(function (d) { games(out, dayName(d.offset), d.games); });
      if (!(s.days || []).length) out.push(p('No games this week.', 'dim'));
      show(out, gen);
    }).catch(function (e) { show([h1(id), fail(e)], gen); });
  };

  // ------------------------------------------------------------------ one game

  function playClips(urls, titles, at) {
    return call('playClip', { urls: urls, titles: titles, at: at || 0 });
  }
  // A highlight item: "play" items carry their address; the others are made playable first.
  function playItem(item, status) {
    status.textContent = 'Opening…';
    var ready = item.kind === 'play'
      ? Promise.resolve({ url: item.hls || item.mp4, title: item.title })
      : call('clip', item);
    ready.then(function (c) {
      status.textContent = '';
      return playClips([c.url], [c.title || item.title || '']);
    }).catch(function (e) { status.textContent = e.message; });
  }

  function teamFavorite(g, side) {
    var t = g[side];
    var team = { id: t.id, group: g.group, name: t.name, short: t.short, abbr: t.abbr, logo: t.logo, color: t.color };
    return btn((t.fav ? 'Unfollow ' : 'Follow ') + t.short, function () {
      call('setFavorite', { team: team, on: !t.fav }).then(function () { t.fav = !t.fav; again(); });
    }, 'f:' + side);
  }

  screens.game = function (id, gen) {
    show([h1('…'), p('Loading…', 'dim')], gen);
    call('game', { id: id }).then(function (g) {
      if (!g) return show([h1('Game'), p('This game isn’t listed any more.', 'dim')], gen);
      var status = p('', 'dim');
      var out = [h1(gameLine(g))];
      if (g.venue) out.push(p(g.venue, 'dim'));
      if (g.networks && g.networks.length) out.push(p('On ' + g.networks.join(', '), 'dim'));
      var actions = el('div', { cls: 'row' }, [
        btn('Play', function () { call('play', { game: g.id }); }, 'play'),
        btn('Multiview', function () { call('multiview', { ids: [g.id] }); }, 'multi')
      ]);
      if (g.home && g.away) { actions.appendChild(teamFavorite(g, 'away')); actions.appendChild(teamFavorite(g, 'home')); }
      out.push(actions, status);
      out.push(h2(g.streams ? g.streams + ' streams, best first' : 'No streams listed yet'));
      (g.list || []).forEach(function (s) {
        var bits = [s.number + '. ' + (s.label || s.channel || 'Stream'), s.lang || ''];
        if (s.hd === true) bits.push('HD');
        if (s.works) bits.push('✓ works');
        if (s.dead) bits.push('✗ not answering');
        out.push(btn(bits.join(' · '), function () { call('play', { game: g.id, pick: s.id }); }, 'p:' + s.id));
        out[out.length - 1].className = 'game' + (s.dead ? ' no' : s.works ? ' ok' : '');
      });
      if (g.state === 'post') {
        var clips = el('div');
        out.push(h2('Highlights'), el('div', { cls: 'row' }, [
          btn('Clips', function () { showClips(g, clips, status); }, 'clips'),
          btn('Full game highlights', function () { showFull(g, clips, status, 0); }, 'full')
        ]), clips);
      }
      show(out, gen);
    }).catch(function (e) { show([h1('Game'), fail(e)], gen); });
  };

  function showClips(g, into, status) {
    into.textContent = 'Loading…';
    call('gameHighlights', { id: g.id }).then(function (h) {
      into.textContent = '';
      if (h.headline) into.appendChild(h2(h.headline));
      if (h.story) into.appendChild(p(h.story));
      var urls = h.clips.map(function (c) { return c.hls || c.mp4; });
      var titles = h.clips.map(function (c) { return c.title; });
      h.clips.forEach(function (c, i) {
        into.appendChild(btn(c.title + (c.duration ? ' · ' + Math.round(c.duration / 60) + ' min' : ''),
          function () { playClips(urls, titles, i); }, 'c:' + i));
      });
      if (!h.clips.length) into.appendChild(p('No clips for this game.', 'dim'));
      focusFirst(into);
    }).catch(function (e) { into.textContent = ''; into.appendChild(fail(e)); });
  }

  function showFull(g, into, status, tries) {
    into.textContent = 'Looking…';
    call('fullHighlights', { id: g.id, fresh: tries === 0 }).then(function (r) {
      into.textContent = '';
      (r.items || []).forEach(function (item, i) {
        into.appendChild(btn(item.label + ': ' + item.title + (item.duration ? ' · ' + Math.round(item.duration / 60) + ' min' : ''),
          function () { playItem(item, status); }, 'h:' + i));
      });
      // More may still be on its way (a condensed game being looked up).
      if (r.more && tries < 5) setTimeout(function () { if (into.isConnected) showFull(g, into, status, tries + 1); }, 4000);
      else if (!(r.items || []).length) into.appendChild(p('No full highlights found.', 'dim'));
      focusFirst(into);
    }).catch(function (e) { into.textContent = ''; into.appendChild(fail(e)); });
  }

  // ------------------------------------------------------------------ teams

  function teamList(list, into) {
    into.textContent = '';
    list.forEach(function (t) {
      var label = function () { return (t.rank && t.rank < 99 ? t.rank + '. ' : '') + t.name + (t.fav ? ' ★ following' : ''); };
      var b = btn(label(), function () {
        call('setFavorite', { team: t, on: !t.fav }).then(function () { t.fav = !t.fav; b.textContent = label(); });
      }, 't:' + t.group + ':' + t.id);
      into.appendChild(b);
    });
    if (!list.length) into.appendChild(p('No teams found.', 'dim'));
  }

  screens.teams = function (arg, gen) {
    var list = el('div');
    var q = el('input', { type: 'search', placeholder: 'Search teams', key: 'q' });
    var find = btn('Search', function () {
      list.textContent = 'Searching…';
      call('searchTeams', { q: q.value }).then(function (r) { teamList(r, list); })
        .catch(function (e) { list.textContent = ''; list.appendChild(fail(e)); });
    }, 'find');
    settings().then(function (s) {
      var leagues = el('div', { cls: 'row' });
      s.leagues.forEach(function (l) {
        if (!l.teams || !l.shown) return;
        leagues.appendChild(btn(l.name, function () {
          list.textContent = 'Loading…';
          call('teams', { group: l.id }).then(function (r) { teamList(r.teams, list); focusFirst(list); })
            .catch(function (e) { list.textContent = ''; list.appendChild(fail(e)); });
        }, 'l:' + l.id));
      });
      show([h1('Teams'), el('div', { cls: 'row' }, [q, find]), leagues, list], gen);
    }).catch(function (e) { show([h1('Teams'), fail(e)], gen); });
  };

  // ------------------------------------------------------------------ highlights

  screens.highlights = function (arg, gen) {
    var status = p('', 'dim');
    var shelves = el('div');
    show([h1('Highlights'), p('Loading…', 'dim')], gen);
    call('highlights').then(function (h) {
      var out = [h1('Highlights'), status];
      games(out, 'Recent games', h.games);
      if (!h.games.length) out.push(p('No finished games in the last day and a half.', 'dim'));
      out.push(shelves);
      show(out, gen);
      videos(shelves, status, gen, 0);
    }).catch(function (e) { show([h1('Highlights'), fail(e)], gen); });
  };

  function videos(into, status, gen, tries) {
    call('videos', { cached: true }).then(function (r) {
      if (gen !== S.gen) return;
      into.textContent = '';
      r.rows.forEach(function (row) {
        into.appendChild(h2(row.title || row.name));
        row.videos.forEach(function (v, i) {
          into.appendChild(btn((v.kicker ? v.kicker + ': ' : '') + v.title, function () {
            playItem({ kind: 'tube', video: v.id, title: v.title }, status);
          }, 'v:' + row.group + ':' + i));
        });
      });
      // Shelves still being read come in on a later ask.
      if (r.pending > 0 && tries < 5) setTimeout(function () { videos(into, status, gen, tries + 1); }, 3000);
    }).catch(function (e) { into.textContent = ''; into.appendChild(fail(e)); });
  }

  // ------------------------------------------------------------------ settings

  function toggle(label, on, fn, key) {
    return btn(label + ': ' + (on ? 'on' : 'off'), fn, key);
  }

  screens.settings = function (arg, gen) {
    Promise.all([settings(), call('control')]).then(function (r) {
      var s = r[0], c = r[1];
      var set = function (name, on) { call('setSetting', { name: name, on: on }).then(again); };
      var out = [h1('Settings')];
      if (s.breaksAvailable) out.push(toggle('Cover ad breaks', s.breaks, function () { set('breaks', !s.breaks); }, 'breaks'));
      out.push(toggle('Keep a game playing in the corner', s.corner, function () { set('corner', !s.corner); }, 'corner'));
      out.push(toggle('Startup sound', s.startupSound, function () { set('startupSound', !s.startupSound); }, 'sound'));
      out.push(h2('Leagues'));
      var leagues = el('div', { cls: 'row' });
      s.leagues.forEach(function (l) {
        leagues.appendChild(toggle(l.name, l.shown, function () {
          call('showLeague', { league: l.id, on: !l.shown }).then(again);
        }, 'l:' + l.id));
      });
      out.push(leagues, h2('Teams you follow'));
      s.teams.forEach(function (t) {
        out.push(btn('Unfollow ' + t.name, function () {
          call('setFavorite', { team: t, on: false }).then(again);
        }, 'u:' + t.group + ':' + t.id));
      });
      if (!s.teams.length) out.push(p('None yet: follow teams from Teams or a game.', 'dim'));
      out.push(h2('App'));
      if (c.update) out.push(btn('Install version ' + c.update.versionName, install, 'install'));
      if (S.update) out.push(p(updateLine(S.update), 'dim'));
      out.push(p('Sources: ' + c.summary, 'dim'));
      show(out, gen);
    }).catch(function (e) { show([h1('Settings'), fail(e)], gen); });
  };

  function install() {
    call('update').then(function (r) {
      S.update = r.started ? { kind: 'starting' } : { kind: 'running' };
      notices();
    }).catch(function (e) { S.update = { kind: 'error', message: e.message }; notices(); });
  }
  function updateLine(u) {
    switch (u.kind) {
      case 'starting': return 'Update: starting…';
      case 'running': return 'Update: already on its way.';
      case 'downloading': return 'Update: downloading…';
      case 'checking': return 'Update: checking the download…';
      case 'installing': return 'Update: installing…';
      case 'installed': return 'Update: installed.';
      case 'error': return 'Update: ' + (u.message || 'it didn’t work.');
      default: return 'Update: ' + u.kind;
    }
  }

  // ------------------------------------------------------------------ household sync

  function syncCall(name, body) { return call('sync', { name: name, body: body || {} }); }

  screens.sync = function (arg, gen) {
    syncCall('syncStatus').then(function (st) { S.sync = st; drawSync(gen); })
      .catch(function (e) { show([h1('Household'), fail(e)], gen); });
  };

  function drawSync(gen) {
    var st = S.sync || {};
    var msg = p('', 'dim');
    var act = function (name, body, after) {
      return function () {
        msg.textContent = 'Working…';
        syncCall(name, body && body()).then(function (r) { msg.textContent = ''; if (after) after(r); else again(); })
          .catch(function (e) { msg.textContent = e.message; });
      };
    };
    var out = [h1('Household'), msg];
    if (S.pair) out.push(pairBox(S.pair));
    if (S.incoming) {
      out.push(p('Join the household this link is for?'), el('div', { cls: 'row' }, [
        btn('Join', act('syncJoin', function () { return { link: S.incoming, move: st.linked }; },
          function () { S.incoming = null; again(); }), 'join-link'),
        btn('Not now', function () { S.incoming = null; again(); }, 'no-link')
      ]));
    }
    if (!st.available) {
      out.push(p('Household sync isn’t available right now.', 'dim'));
      return show(out, gen);
    }
    if (st.removed) out.push(p('This device was removed from its household.', 'error'));
    if (S.code) {
      var qr = el('div', { cls: 'qr' });
      qr.innerHTML = S.code.qr || '';   // an SVG the app drew
      out.push(h2('Enter this code on the other device, or scan it'), p(S.code.code, 'code'), qr,
        btn('Done', function () { S.code = null; syncCall('syncCodeStop').then(again, again); }, 'code-done'));
    }
    var name = el('input', { type: 'text', value: st.name || '', key: 'name', maxlength: '30' });
    if (st.linked) {
      out.push(p('Linked with ' + st.devices + ' device' + (st.devices === 1 ? '' : 's') + ' · ' +
        (st.state === 'failed' ? 'last sync failed: ' + st.failure : st.state === 'syncing' ? 'syncing…'
          : st.agoMs >= 0 ? 'synced ' + Math.round(st.agoMs / 60000) + ' min ago' : 'not synced yet')));
      out.push(el('div', { cls: 'row' }, [
        btn('Sync now', act('syncNow', null, function (r) { S.sync = r; again(); }), 'now'),
        btn('Add a device', act('syncCodeStart', null, function (r) { S.code = r; again(); }), 'code'),
        btn('Devices', act('syncDevices', null, function (r) { go('devices', r.devices); }), 'devices'),
        toggle('Share stream keys', st.shareKeys, act('syncSetShareKeys', function () { return { on: !st.shareKeys }; }), 'keys')
      ]));
      out.push(el('div', { cls: 'row' }, [name, btn('Rename this device', act('syncRename', function () { return { name: name.value }; }), 'rename')]));
      out.push(el('div', { cls: 'row' }, [
        btn('Leave the household', act('syncUnlink'), 'unlink'),
        btn('Delete the household', act('syncDeleteHousehold'), 'delete')
      ]));
    } else {
      var code = el('input', { type: 'text', placeholder: 'ABCD-EFGH', key: 'join' });
      out.push(p('Link this device with your others so they share teams and settings.'));
      out.push(el('div', { cls: 'row' }, [
        btn('Make a household code', act('syncCodeStart', null, function (r) { S.code = r; again(); }), 'code'),
        code, btn('Join with code', act('syncJoin', function () { return { code: code.value }; }), 'join')
      ]));
    }
    out.push(h2('Nearby devices'));
    var near = el('div');
    out.push(btn('Look for nearby devices', act('syncNearby', null, function (r) {
      near.textContent = '';
      r.devices.forEach(function (d) {
        near.appendChild(btn(d.name + ' (' + d.form + ')' + (d.same ? ' · same household' : ''),
          act('syncPairStart', function () { return { id: d.id, move: st.linked }; }, function () {}), 'n:' + d.id));
      });
      if (!r.devices.length) near.appendChild(p('None found.', 'dim'));
    }), 'nearby'), near);
    show(out, gen);
  }

  screens.devices = function (list, gen) {
    var msg = p('', 'dim');
    var out = [h1('Devices'), msg];
    list.forEach(function (d) {
      out.push(p(d.name + (d.me ? ' (this device)' : '') + ' · ' + d.form + ' · seen ' + d.seenDays + ' days ago'));
      if (!d.me) out.push(btn('Remove ' + d.name, function () {
        msg.textContent = 'Working…';
        syncCall('syncRemoveDevice', { id: d.id }).then(function () { if (top().name === 'devices') back(); })
          .catch(function (e) { msg.textContent = e.message; });
      }, 'r:' + d.id));
    });
    out.push(btn('Back', back, 'back'));
    show(out, gen);
  };

  function pairBox(pr) {
    var box = el('div', { cls: 'notice' });
    var who = pr.name || 'the other device';
    var answer = function (yes) {
      return function () { syncCall('syncPairAnswer', { session: pr.session, yes: yes }); };
    };
    switch (pr.state) {
      case 'number':
        box.appendChild(p('Does ' + who + ' show ' + pr.number + '?'));
        box.appendChild(btn('Yes', answer(true), 'pair-yes'));
        box.appendChild(btn('No', answer(false), 'pair-no'));
        break;
      case 'reaching': box.appendChild(p('Reaching ' + who + '…')); break;
      case 'linking': box.appendChild(p('Linking with ' + who + '…')); break;
      case 'done': box.appendChild(p('Linked with ' + who + '.')); break;
      case 'declined': box.appendChild(p(who + ' said no.')); break;
      case 'timeout': box.appendChild(p(who + ' didn’t answer in time.')); break;
      default: box.appendChild(p('It didn’t work' + (pr.why ? ': ' + pr.why : '.')));
    }
    if (pr.state !== 'done' && pr.state !== 'failed' && pr.state !== 'declined' && pr.state !== 'timeout')
      box.appendChild(btn('Cancel', function () { syncCall('syncPairCancel', { session: pr.session }); S.pair = null; again(); }, 'pair-cancel'));
    else box.appendChild(btn('OK', function () { S.pair = null; again(); }, 'pair-ok'));
    return box;
  }

  // ------------------------------------------------------------------ self-test and problem report

  var STEPS = ['base', 'speed', 'machine', 'script', 'network', 'app'];
  var REASONS = [
    ['no-streams', 'Games have no streams'], ['wont-play', 'Streams won’t start'],
    ['buffering', 'Video stops or buffers'], ['wrong-game', 'A stream shows the wrong game'],
    ['scores', 'Scores or times are wrong'], ['slow', 'The app is slow'],
    ['crash', 'The app closed by itself'], ['other', 'Something else']
  ];

  screens.check = function (arg, gen) {
    if (arg && arg.asked) { S.report.asked = arg.asked; arg.asked = null; }
    var c = S.check;
    var out = [h1('Help')];
    out.push(h2('Quick check'));
    if (!c || c.done) out.push(btn('Check this device', startCheck, 'check'));
    else out.push(btn('Stop the check', function () { call('checkStop', { run: c.run }); }, 'stop'));
    if (c) {
      c.steps.forEach(function (s) {
        var st = c.states[s];
        out.push(p(s + ': ' + (st ? st.state + (st.ms ? ' (' + Math.round(st.ms / 100) / 10 + ' s)' : '') : 'waiting')));
      });
      if (c.done) {
        out.push(p(c.done.stopped ? 'The check was stopped.' : 'Done in ' + Math.round(c.done.ms / 1000) + ' s.'));
        (c.done.found || []).forEach(function (f) { out.push(p(f)); });
      }
    }
    out.push(h2('Report a problem'));
    var r = S.report;
    if (r.game) out.push(p('About: ' + (r.game.title || r.game.game || '') + (r.game.source ? ' · ' + r.game.source : ''), 'dim'));
    if (r.asked) out.push(p('This report answers a request from us.', 'dim'));
    REASONS.forEach(function (x) {
      out.push(toggle(x[1], !!r.reasons[x[0]], function () { r.reasons[x[0]] = !r.reasons[x[0]]; again(); }, 'why:' + x[0]));
    });
    var often = el('select', { key: 'often' }, ['once', 'sometimes', 'always'].map(function (o) {
      return el('option', { value: o, text: 'It happens ' + o });
    }));
    var since = el('select', { key: 'since' }, ['today', 'this week', 'longer'].map(function (o) {
      return el('option', { value: o, text: 'Since ' + o });
    }));
    var note = el('textarea', { rows: '3', placeholder: 'What happened? (optional)', key: 'note' });
    often.value = r.often || 'once'; since.value = r.since || 'today'; note.value = r.note || '';
    often.onchange = function () { r.often = often.value; };
    since.onchange = function () { r.since = since.value; };
    note.oninput = function () { r.note = note.value; };
    out.push(el('div', { cls: 'row' }, [often, since]), note);
    out.push(el('div', { cls: 'row' }, [btn('Make the report', makeReport, 'make'),
      r.text ? btn('Send it', sendReport, 'send') : null]));
    if (r.sent) out.push(p(r.sent));
    if (r.text) out.push(el('pre', { text: r.text }));
    show(out, gen);
  };

  function startCheck() {
    tell('holdListings', { hold: true });
    call('checkStart', { steps: STEPS }).then(function (r) {
      S.check = { run: r.run, steps: r.steps, states: {}, done: null };
      if (top().name === 'check') again();
    }).catch(function (e) { tell('holdListings', { hold: false }); alertLine(e.message); });
  }

  function makeReport() {
    var r = S.report;
    var reasons = REASONS.filter(function (x) { return r.reasons[x[0]]; });
    var arg = {
      reasons: reasons.map(function (x) { return x[0]; }), labels: reasons.map(function (x) { return x[1]; }),
      how: { often: r.often || 'once', since: r.since || 'today', item: r.game ? r.game.title || '' : '', note: r.note || '' },
      device: S.form === 'tv' ? 'TV' : S.form
    };
    if (r.game) arg.game = r.game;
    if (r.asked) arg.asked = r.asked;
    r.sent = 'Making the report…';
    again();
    call('report', arg).then(function (text) { r.text = text; r.sent = ''; again(); })
      .catch(function (e) { r.sent = e.message; again(); });
  }

  function sendReport() {
    var r = S.report;
    call('sendReport').then(function (code) {
      r.sent = code ? 'Your report number is ' + code + '. It goes out as soon as it can.' : 'Make the report first.';
      if (code) { r.text = null; r.asked = null; r.game = null; r.reasons = {}; }
      again();
    }).catch(function (e) { r.sent = e.message; again(); });
  }

  function frames(n) {
    return new Promise(function (done) {
      var left = n;
      var step = function () { if (--left <= 0) done(); else requestAnimationFrame(step); };
      requestAnimationFrame(step);
    });
  }
  function waitFor(test, ms) {
    var until = performance.now() + ms;
    return new Promise(function (done, no) {
      (function look() {
        var hit = test();
        if (hit) done(hit);
        else if (performance.now() > until) no(new Error('timeout'));
        else setTimeout(look, 100);
      })();
    });
  }
  function stats(list) {
    var s = list.slice().sort(function (a, b) { return a - b; });
    var at = function (f) { return s.length ? Math.round(s[Math.min(s.length - 1, Math.floor(s.length * f))]) : 0; };
    return { median: at(0.5), p95: at(0.95), worst: s.length ? Math.round(s[s.length - 1]) : 0 };
  }
  function timedMove(dir) {
    var t = performance.now();
    move(dir);
    return frames(2).then(function () { return performance.now() - t; });
  }
  function series(items, fn) {
    return items.reduce(function (chain, x) { return chain.then(function () { return fn(x); }); }, Promise.resolve());
  }

  // The page's part of the speed step: moves through Home and the top bar, timing each move
  // until its frame is out.
  function speedTest() {
    var res = { moves: 0, cut: false, pressed: false, covered: false, away: false, empty: false, fault: false,
      madeHome: false, waitMs: 0 };
    var paints = [], gaps = [], longs = [], railPaints = [], last = 0, running = true, keys = S.keysInTest = 0;
    var observer = null;
    try {
      observer = new PerformanceObserver(function (l) { l.getEntries().forEach(function (e) { longs.push(e.duration); }); });
      observer.observe({ entryTypes: ['longtask'] });
    } catch (e) { observer = null; }
    var tick = function (t) { if (last) gaps.push(t - last); last = t; if (running) requestAnimationFrame(tick); };
    requestAnimationFrame(tick);
    var cut = function () {
      if (S.keysInTest > keys) res.pressed = true;
      else if (document.hidden) res.away = true;
      else if (!document.hasFocus()) res.covered = true;
      else return false;
      res.cut = true;
      return true;
    };
    var was = S.stack.slice();
    res.madeHome = top().name !== 'home';
    S.stack = [{ name: 'home' }];
    open();
    S.testing = true;
    var t0 = performance.now();
    var rail = { empty: true };
    return waitFor(function () { return view().querySelector('.game'); }, 8000).then(function (first) {
      res.waitMs = Math.round(performance.now() - t0);
      first.focus();
      var dirs = [];
      for (var i = 0; i < 10; i++) dirs.push('ArrowDown');
      for (i = 0; i < 10; i++) dirs.push('ArrowUp');
      return series(dirs, function (d) {
        if (res.cut || cut()) return;
        return timedMove(d).then(function (ms) { paints.push(ms); res.moves++; });
      }).then(function () {
        var navFirst = document.querySelector('#nav button');
        if (!navFirst || res.cut) return;
        var t = performance.now();
        navFirst.focus();
        return frames(2).then(function () {
          rail = { empty: false, open: Math.round(performance.now() - t), moves: 0 };
          return series([1, 2, 3, 4, 5], function () {
            if (res.cut || cut()) return;
            return timedMove('ArrowRight').then(function (ms) { railPaints.push(ms); rail.moves++; });
          });
        }).then(function () {
          var c = performance.now();
          first.focus();
          return frames(2).then(function () { rail.close = Math.round(performance.now() - c); });
        });
      });
    }, function () { res.empty = true; res.cut = true; }).catch(function () { res.fault = true; res.cut = true; })
      .then(function () {
        running = false;
        if (observer) observer.disconnect();
        S.testing = false;
        S.stack = was;
        open();
        var g = gaps.map(Math.round);
        var total = longs.reduce(function (a, b) { return a + b; }, 0);
        res.paint = stats(paints);
        res.gaps = { n: g.length, over50: g.filter(function (x) { return x > 50; }).length,
          over100: g.filter(function (x) { return x > 100; }).length, worst: stats(g).worst };
        res.long = { n: longs.length, total: Math.round(total), worst: stats(longs).worst };
        if (!rail.empty) { var rp = stats(railPaints); rail.paint = { median: rp.median, worst: rp.worst }; }
        res.rail = rail;
        return res;
      });
  }

  // The page's part of the script step: rounds of plain work in about a second.
  function scriptTest() {
    var t0 = performance.now(), rounds = 0;
    while (performance.now() - t0 < 1000) {
      var a = [];
      for (var i = 0; i < 2000; i++) a.push((i * 7919) % 1009);
      a.sort(function (x, y) { return x - y; });
      JSON.parse(JSON.stringify(a));
      rounds++;
    }
    return Promise.resolve({ rounds: rounds, ms: Math.round(performance.now() - t0) });
  }

  handlers.checkStep = function (b) {
    var c = S.check;
    if (!c || c.run !== b.run) return;
    c.states[b.step] = b;
    if (b.state === 'page') {
      var test = b.step === 'speed' ? speedTest : b.step === 'script' ? scriptTest : null;
      if (test) test().then(function (answer) { call('checkAnswer', { run: b.run, step: b.step, answer: answer }); });
    }
    if (top().name === 'check') again();
  };
  handlers.checkDone = function (b) {
    var c = S.check;
    tell('holdListings', { hold: false });
    if (!c || c.run !== b.run) return;
    c.done = b;
    if (top().name === 'check') again();
  };
  handlers.reportSent = function (b) {
    alertLine('Your problem report ' + b.code + ' reached us. Thank you.');
  };

  // ------------------------------------------------------------------ notices

  function dismissed() {
    try { return JSON.parse(localStorage.getItem('dismissed') || '{}'); } catch (e) { return {}; }
  }
  function dismiss(id) {
    var d = dismissed();
    d[id] = Date.now();
    try { localStorage.setItem('dismissed', JSON.stringify(d)); } catch (e) { /* kept for this visit only */ }
    notices();
  }
  function alertLine(text) {
    S.alerts = (S.alerts || []).concat([text]);
    notices();
  }
  function notices() {
    var box = document.getElementById('notices');
    box.textContent = '';
    var c = S.control || {};
    var gone = dismissed();
    (c.messages || []).forEach(function (m) {
      if (gone['m:' + m.id]) return;
      box.appendChild(el('div', { cls: 'notice ' + (m.style || 'info') }, [
        el('strong', { text: m.title }), ' ', m.text, ' ',
        btn('Dismiss', function () { dismiss('m:' + m.id); }, 'dm:' + m.id)]));
    });
    (c.requests || []).forEach(function (r) {
      if (gone['q:' + r.id]) return;
      box.appendChild(el('div', { cls: 'notice' }, [
        (r.ask || 'Would you send us a problem report?') + ' ',
        btn('Send a report', function () { dismiss('q:' + r.id); go('check', { asked: r.id }); }, 'qa:' + r.id),
        btn('No thanks', function () { dismiss('q:' + r.id); }, 'qn:' + r.id)]));
    });
    if (c.notice && !gone['n:' + c.notice]) {
      box.appendChild(el('div', { cls: 'notice' }, [c.notice, ' ',
        btn('OK', function () { dismiss('n:' + c.notice); }, 'dn')]));
    }
    if (c.update && !S.update) {
      box.appendChild(el('div', { cls: 'notice' }, ['Version ' + c.update.versionName + ' is ready. ',
        btn('Install', install, 'install-n')]));
    }
    if (S.update) box.appendChild(el('div', { cls: 'notice' }, [updateLine(S.update)]));
    (S.alerts || []).forEach(function (a, i) {
      box.appendChild(el('div', { cls: 'notice' }, [a, ' ',
        btn('OK', function () { S.alerts.splice(i, 1); notices(); }, 'da:' + i)]));
    });
  }
  function readControl() {
    call('control').then(function (c) { S.control = c; notices(); }).catch(function () {});
  }

  // ------------------------------------------------------------------ the app's events

  handlers.lifted = readControl;
  handlers.home = function () {
    clearTimeout(S.homeSoon);
    S.homeSoon = setTimeout(askHome, 200);
  };
  handlers.ready = function (b) {
    S.ready[b.id] = b.state;
    Array.prototype.forEach.call(document.querySelectorAll('[data-game]'), function (e) {
      if (e.dataset.game === b.id && e.game) e.textContent = gameLine(e.game);
    });
  };
  handlers.control = function (b) { S.control = b; notices(); };
  handlers.update = function (b) {
    if (b.kind === 'available') readControl(); else { S.update = b; notices(); }
  };
  handlers.key = function (b) {
    if (b.key === 'back') {
      if (S.testing) S.keysInTest++; else back();
    } else if (b.key === 'menu') {
      var n = document.querySelector('#nav button');
      if (n) n.focus();
    } else if (b.key === 'play' && b.repeat === 0) {
      var f = document.activeElement;
      var id = f && f.dataset && f.dataset.game || (top().name === 'game' ? top().arg : null);
      if (id) call('play', { game: id });
    }
  };
  handlers.form = function (b) {
    document.body.classList.remove(S.form);
    S.form = b.form;
    document.body.classList.add(S.form);
  };
  handlers.insets = function (b) {
    // The app gives device pixels.
    var r = window.devicePixelRatio || 1, s = document.body.style;
    s.setProperty('--top', Math.round(b.top / r) + 'px');
    s.setProperty('--bottom', Math.round(b.bottom / r) + 'px');
    s.setProperty('--left', Math.round(b.left / r) + 'px');
    s.setProperty('--right', Math.round(b.right / r) + 'px');
    s.setProperty('--kb', Math.round((b.kb || 0) / r) + 'px');
  };
  handlers.resume = function (b) {
    if (b.report) {
      S.report.game = b.report;
      go('check');
    }
    freshen();
  };
  handlers.foreground = function () { freshen(); };
  handlers.mini = function (b) {
    var m = document.getElementById('mini');
    m.hidden = !b.on;
    if (b.on) m.textContent = 'In the corner: ' + [b.title, b.score, b.detail, b.say, b.note]
      .filter(function (x) { return x; }).join(' · ') + ' (press play for full screen)';
  };
  handlers.syncIncoming = function (b) {
    S.incoming = b.link;
    if (top().name !== 'sync') go('sync'); else again();
  };
  handlers.syncState = function (b) {
    S.sync = b;
    if (top().name === 'sync' && !S.testing) drawSync(S.gen);
  };
  handlers.syncRemoved = function () {
    alertLine('This device was removed from its household.');
    if (top().name === 'sync') again();
  };
  handlers.syncPair = function (b) {
    S.pair = b;
    if (top().name !== 'sync') go('sync'); else drawSync(S.gen);
  };
  handlers.syncChanged = function () {
    askHome();
    if (top().name === 'settings' || top().name === 'teams') again();
  };

  // ------------------------------------------------------------------ keys and start

  function move(dir) {
    var cur = document.activeElement;
    var all = Array.prototype.filter.call(document.querySelectorAll('button, input, select, textarea'),
      function (e) { return !e.disabled && e.offsetParent !== null; });
    if (!cur || all.indexOf(cur) < 0) {
      if (all[0]) all[0].focus();
      return !!all[0];
    }
    var r = cur.getBoundingClientRect(), cx = r.left + r.width / 2, cy = r.top + r.height / 2;
    var best = null, bestD = Infinity;
    all.forEach(function (e) {
      if (e === cur) return;
      var b = e.getBoundingClientRect();
      var dx = b.left + b.width / 2 - cx, dy = b.top + b.height / 2 - cy;
      var ok = dir === 'ArrowUp' ? b.bottom <= r.top + 1 : dir === 'ArrowDown' ? b.top >= r.bottom - 1
        : dir === 'ArrowLeft' ? b.right <= r.left + 1 : b.left >= r.right - 1;
      if (!ok) return;
      var d = dir === 'ArrowUp' || dir === 'ArrowDown' ? Math.abs(dy) + 2 * Math.abs(dx) : Math.abs(dx) + 2 * Math.abs(dy);
      if (d < bestD) { bestD = d; best = e; }
    });
    if (!best) return false;
    best.focus();
    best.scrollIntoView({ block: 'nearest' });
    return true;
  }

  document.addEventListener('keydown', function (e) {
    if (S.testing && e.isTrusted) S.keysInTest++;
    var t = e.target, typing = t && (t.tagName === 'INPUT' || t.tagName === 'TEXTAREA');
    if (e.key.indexOf('Arrow') === 0 && !(typing && (e.key === 'ArrowLeft' || e.key === 'ArrowRight'))
        && !(t && t.tagName === 'SELECT')) {
      var t0 = performance.now();
      if (move(e.key)) e.preventDefault();
      // Each key's lag: until the frame after the move is out.
      if (!e.repeat) frames(2).then(function () { tell('keyLag', { ms: Math.round(performance.now() - t0) }); });
    }
  });

  function freshen() {
    tell('refresh');
    askHome();
    readControl();
  }

  function start() {
    document.body.classList.add(S.form);
    Array.prototype.forEach.call(document.querySelectorAll('#nav button'), function (b) {
      b.addEventListener('click', function () {
        S.stack = [{ name: 'home' }];
        if (b.dataset.go !== 'home') S.stack.push({ name: b.dataset.go });
        open();
      });
    });
    call('savedHome').then(function (h) {
      if (h && !S.home) {
        S.home = h;
        if (Array.isArray(h.highlights)) S.highlightsRev = h.highlightsRev;
      }
    }).catch(function () {}).then(function () {
      open();
      // Once the first state is on screen the app may lift its cover.
      return frames(2).then(function () { return call('pageUp'); });
    }).then(function (r) {
      if (r && r.insets) handlers.insets(r.insets);
    }).catch(function (e) { console.error('pageUp: ' + e); });
    readControl();
    setInterval(function () { if (!document.hidden) freshen(); }, 60000);
  }

  start();
})();
