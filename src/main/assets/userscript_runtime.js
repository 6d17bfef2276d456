/* 用户脚本运行时：ScriptInjector.build 填入配置和脚本代码。 */
(function () {
  var c = /*@@CONFIG@@*/null, B = window[c.bridge], M = c.mark;
  if (window[M] || (c.noframes && window.top !== window)) return;
  // 注入时文档可能已换：按当前地址再核一次匹配
  var u = location.href.split('#')[0];
  function T(r) { try { return new RegExp(r[0], r[1] ? 'i' : '').test(u); } catch (e) { return false; } }
  if (!(c.all || c.inc.some(T)) || c.exc.some(T)) return;
  Object.defineProperty(window, M, {value: 1});
  var G = {};
  c.grants.forEach(function (g) { G[g.replace('GM.', 'GM_').toLowerCase()] = 1; });
  function H(n, f) { return G[n.toLowerCase()] ? f : undefined; }
  function X(op, a) {
    var r = JSON.parse(B.call(c.secret, c.id, op, JSON.stringify(a)));
    if (r.error) throw new Error(r.error);
    return r.value;
  }
  // xmlhttpRequest 的回调：Java 调 window[c.cb](序号, 响应, 错误)
  var W = {}, N = 0;
  Object.defineProperty(window, c.cb, {value: function (n, r, e) {
    var d = W[n]; delete W[n];
    if (!d) return;
    if (r) { r.readyState = 4; r.response = r.responseText; if (d.onload) d.onload(r); }
    else if (d.onerror) d.onerror({error: e});
    if (d.onloadend) d.onloadend(r || {error: e});
  }});
  var GM_info = {
    script: {name: c.name, namespace: c.namespace, version: c.version, description: c.description,
      author: c.author, runAt: c.runAt, updateURL: c.updateURL, downloadURL: c.downloadURL,
      matches: c.matches, includes: c.includes, excludes: c.excludes, grant: c.grants, noframes: c.noframes,
      resources: Object.keys(c.res).map(function (k) { return {name: k, url: c.res[k].url}; })},
    scriptMetaStr: c.meta, scriptHandler: 'Raldebex', version: c.handlerVersion, isIncognito: c.incognito
  };
  var GM_getValue = H('GM_getValue', function (k, d) { var v = X('getValue', [k]); return v === undefined ? d : v; });
  var GM_setValue = H('GM_setValue', function (k, v) { X('setValue', [k, JSON.stringify(v)]); });
  var GM_deleteValue = H('GM_deleteValue', function (k) { X('deleteValue', [k]); });
  var GM_listValues = H('GM_listValues', function () { return X('listValues', []); });
  var GM_addStyle = H('GM_addStyle', function (s) {
    var e = document.createElement('style'); e.textContent = s;
    (document.head || document.documentElement).appendChild(e);
    return e;
  });
  var GM_getResourceText = H('GM_getResourceText', function (n) { return c.res[n] ? c.res[n].text : null; });
  var GM_getResourceURL = H('GM_getResourceURL', function (n) { return c.res[n] ? c.res[n].url : null; });
  var GM_xmlhttpRequest = H('GM_xmlhttpRequest', function (d) {
    var n = ++N; W[n] = d;
    X('xmlhttpRequest', [n, {method: d.method || 'GET', url: new URL(d.url, location.href).href,
      headers: d.headers || {}, data: d.data == null ? null : String(d.data)}]);
    return {abort: function () { delete W[n]; }};
  });
  var GM_openInTab = H('GM_openInTab', function (l) { X('openInTab', [new URL(l, location.href).href]); });
  var unsafeWindow = window;
  // GM.* 是返回 Promise 的同名接口
  var GM = {info: GM_info}, F = {getValue: GM_getValue, setValue: GM_setValue, deleteValue: GM_deleteValue,
    listValues: GM_listValues, addStyle: GM_addStyle, getResourceUrl: GM_getResourceURL, openInTab: GM_openInTab};
  Object.keys(F).forEach(function (k) {
    if (F[k]) GM[k] = function () { var a = arguments; return new Promise(function (y) { y(F[k].apply(null, a)); }); };
  });
  if (GM_xmlhttpRequest) GM.xmlHttpRequest = function (d) {
    return new Promise(function (y, n) {
      GM_xmlhttpRequest(Object.assign({}, d, {
        onload: function (r) { if (d.onload) d.onload(r); y(r); },
        onerror: function (e) { if (d.onerror) d.onerror(e); n(e); }
      }));
    });
  };
  // 用户代码看不到配置和桥
  (function (c, B, X, G, H, W) {
/*@@CODE@@*/
  }).call(window);
})();
