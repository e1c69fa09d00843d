document.title = "shop " + location.href;
