// The few layui calls the annotation script makes: layui.use(names, callback) and layer.msg(text).
(function () {
    var layer = {
        msg: function (text) {
            var box = document.createElement("div");
            box.className = "layui-layer-msg";
            box.textContent = text;
            document.body.appendChild(box);
            setTimeout(function () { box.remove(); }, 2000);
        }
    };
    window.layer = layer;
    window.layui = {
        layer: layer,
        use: function (names, callback) { callback && callback(); }
    };
})();
