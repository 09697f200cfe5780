// Called with {origin, client, code, state, verifier, endpoint, start}: redeems the code on the
// own server with the cookies and then goes to start; on a failure the page stays.
(function (r) {
  fetch(r.origin + r.endpoint, {
    method: 'POST',
    credentials: 'include',
    headers: {'Content-Type': 'application/json'},
    body: JSON.stringify({client: r.client, code: r.code, state: r.state, verifier: r.verifier})
  }).then(function (a) {
    if (a.ok) location.href = r.start;
  }, function () {});
})
