// Reports the page's content height (in CSS pixels, which the app reads as dp) through alert().
function change() {
    var body = document.body;
    var html = document.documentElement;
    var height = Math.max(body.scrollHeight, body.offsetHeight, html.scrollHeight, html.offsetHeight);
    alert(String(Math.ceil(height)));
}
