/* Finds the stories row in a page that StoriesTrayPlugin shows, and styles the page so that only
   the row shows over the app. Called as finder(seed, selectors, slotHeight):
     "place", "fit": the row's box, CSS px: {state: "ready", top, left, height, vw}, or
                     {state: "wall"} for a sign-in wall, or {state: "searching"};
     "on", "off":    the styling on or off;
     "report":       what the page holds, for a miss. */
(function (seed, selectors, slot) {
  var STYLE = 'ellavik-tray-style';
  function row() {
    for (var i = 0; i < selectors.length; i++) {
      var e = document.querySelector(selectors[i]);
      if (e && e.getBoundingClientRect().height > 0) return e;
    }
    return null;
  }
  function style(on) {
    var s = document.getElementById(STYLE);
    if (on && !s) {
      s = document.createElement('style');
      s.id = STYLE;
      s.textContent = 'html,body{background:transparent!important}';
      document.head.appendChild(s);
    } else if (!on && s) {
      s.remove();
    }
  }
  if (seed === 'on' || seed === 'off') {
    style(seed === 'on');
    return {state: seed};
  }
  var r = row();
  if (seed === 'report') {
    return {url: location.href, title: document.title, found: !!r,
      matches: selectors.map(function (s) { return document.querySelectorAll(s).length; })};
  }
  if (!r) return {state: document.querySelector('input[type=password]') ? 'wall' : 'searching'};
  // Fit: the row is held to the slot's height.
  r.style.maxHeight = slot + 'px';
  r.style.overflow = 'hidden';
  style(true);
  var b = r.getBoundingClientRect();
  return {state: 'ready', top: b.top + window.scrollY, left: b.left + window.scrollX, height: b.height,
    vw: window.innerWidth};
})
