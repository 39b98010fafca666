// Shared by the pages of the web home. The app calls the functions below by name
// (webView.loadUrl("javascript:...")); the page calls the app through the Native bridge.

var lang = Native.getLanguage();

// Indonesian text, or the English one when the chosen language is English (1)
function t(indonesian, english) {
    return lang == 1 ? english : indonesian;
}

// The page handles Back itself
Native.backFunctionExists(1);

// Remote keys: move the focus among the page's controls and activate the focused one
function controls() {
    return Array.prototype.slice.call(document.querySelectorAll("button, input, select"));
}

function moveFocus(step) {
    var list = controls();
    var index = list.indexOf(document.activeElement);
    var next = list[Math.min(list.length - 1, Math.max(0, index + step))];
    if (next) {
        next.focus();
    }
}

function upKey() { moveFocus(-1); }
function leftKey() { moveFocus(-1); }
function downKey() { moveFocus(1); }
function rightKey() { moveFocus(1); }

function enterKey() {
    if (document.activeElement && document.activeElement.click) {
        document.activeElement.click();
    }
}

function backKey() {
    if (location.pathname.indexOf("landing.html") >= 0) {
        Native.finishApp();
    } else {
        history.back();
    }
}

function openSettings() {
    location.href = "settings.html";
}

// Answers of the app's dialogs, passed to the handler registered under the dialog's id
var dialogs = {};

function ask(id, message, onOk) {
    dialogs[id] = onOk;
    Native.showAlertDialog(message, "OK", t("Batal", "Cancel"), id);
}

function askText(id, title, text, onText, password) {
    dialogs[id] = onText;
    if (password) {
        Native.showPasswordDialog(id, lang, title, text);
    } else {
        Native.showEditTextDialog(id, lang, title, text);
    }
}

function okSelected(id) { dialogs[id](); }
function cancelSelected(id) { delete dialogs[id]; }
function editTextFinished(id, text) { dialogs[id](text); }
function editTextCancelled(id) { delete dialogs[id]; }

// The channel categories, played through the native player
var categories = ["Semua", "Berita", "Olahraga", "Anak", "Tidak terdefinisi"];

function playCategory(index) {
    localStorage.setItem("category", index);
    Native.playWithNativePlayer(index, categories[index]);
}

function toNextCategory() {
    playCategory((Number(localStorage.getItem("category") || 0) + 1) % categories.length);
}

function toPrevCategory() {
    playCategory((Number(localStorage.getItem("category") || 0) + categories.length - 1) % categories.length);
}

function logout() {
    ask(1, t("Keluar dari akun ini?", "Log out of this account?"), function () { Native.logout(); });
}

// Fills the elements that carry data-id / data-en with the text of the chosen language
window.addEventListener("load", function () {
    var labelled = document.querySelectorAll("[data-en]");
    for (var i = 0; i < labelled.length; i++) {
        labelled[i].textContent = t(labelled[i].textContent, labelled[i].getAttribute("data-en"));
    }
    var list = controls();
    if (list.length > 0) {
        list[0].focus();
    }
});
