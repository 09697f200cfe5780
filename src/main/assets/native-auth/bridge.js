// Called at document start with the settings (origin, client, scheme, suite). Gives the page
// window.euAnmeldung: flush(), begin() and, with settings.suite, suite(weiter), each a promise
// that the reply with the same id settles.
(function (settings) {
  var port = window.euNativeAuth, offen = {}, naechste = 0;
  if (!port) return;
  port.addEventListener('message', function (e) {
    var a = JSON.parse(e.data), p = offen[a.id];
    if (!p) return;
    delete offen[a.id];
    if ('error' in a) p.reject(new Error(a.error)); else p.resolve(a.value);
  });
  function senden(action, weiter) {
    return new Promise(function (resolve, reject) {
      var id = String(++naechste);
      offen[id] = {resolve: resolve, reject: reject};
      port.postMessage(JSON.stringify({id: id, action: action, weiter: weiter}));
    });
  }
  var api = {
    settings: settings,
    flush: function () { return senden('flush'); },
    begin: function () { return senden('begin'); }
  };
  if (settings.suite) api.suite = function (weiter) { return senden('suite', weiter); };
  window.euAnmeldung = api;
})
