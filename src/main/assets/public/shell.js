// The page shell: runs once a page, and hands a link that leaves the app to Android.openExternal.
window.__ABQ_SHELL_LOADED__ = true;
document.addEventListener('click', function (e) {
    var link = e.target.closest('a[href]');
    if (!link || (link.protocol === location.protocol && link.host === location.host)) return;
    e.preventDefault();
    window.Android.openExternal(link.href);
});
