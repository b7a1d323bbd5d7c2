// Offline guide page. Talks to the app through DrataVioGuideHost and answers the app through
// window.DrataVioGuide: back() returns false when the app should close the guide.
(function () {
  var T = {
    en: { title: "DrataVio Plus guide", back: "Back", contacts: "Contact support",
      sections: [["start", "Before you start", ["Allow access to all files and installation of apps when asked.", "Keep the device charged and on Wi-Fi while the kit installs.", "An existing iGO folder is never overwritten: rename or remove it yourself first."]],
        ["install", "Installing the kit", ["Enter your access code and press Activate.", "The app downloads and checks each file, installs the apps and unpacks the maps into iGO.", "You can pause and resume; finished steps are not repeated."]],
        ["maps", "Map updates", ["Open Map update on the main screen.", "Choose the storage with the iGO folder; the old maps are kept as a backup until the new ones are in place."]]] },
    ru: { title: "Инструкция DrataVio Plus", back: "Назад", contacts: "Связаться с поддержкой",
      sections: [["start", "Перед началом", ["Разрешите доступ ко всем файлам и установку приложений, когда это будет предложено.", "Держите устройство заряженным и подключённым к Wi-Fi во время установки.", "Существующая папка iGO не перезаписывается: сначала переименуйте или удалите её сами."]],
        ["install", "Установка комплекта", ["Введите код доступа и нажмите «Активировать».", "Приложение загружает и проверяет каждый файл, устанавливает приложения и распаковывает карты в iGO.", "Установку можно приостановить и продолжить; завершённые шаги не повторяются."]],
        ["maps", "Обновление карт", ["Откройте «Обновление карт» на главном экране.", "Выберите память с папкой iGO; старые карты сохраняются как резервная копия, пока новые не установлены."]]] },
    uk: { title: "Інструкція DrataVio Plus", back: "Назад", contacts: "Зв'язатися з підтримкою",
      sections: [["start", "Перед початком", ["Дозвольте доступ до всіх файлів і встановлення застосунків, коли буде запропоновано.", "Тримайте пристрій зарядженим і підключеним до Wi-Fi під час встановлення.", "Наявна папка iGO не перезаписується: спершу перейменуйте або видаліть її самі."]],
        ["install", "Встановлення комплекту", ["Введіть код доступу й натисніть «Активувати».", "Застосунок завантажує й перевіряє кожен файл, встановлює застосунки й розпаковує карти в iGO.", "Встановлення можна призупинити й продовжити; завершені кроки не повторюються."]],
        ["maps", "Оновлення карт", ["Відкрийте «Оновлення карт» на головному екрані.", "Виберіть пам'ять із папкою iGO; старі карти зберігаються як резервна копія, доки нові не встановлено."]]] },
    pl: { title: "Instrukcja DrataVio Plus", back: "Wstecz", contacts: "Kontakt ze wsparciem",
      sections: [["start", "Zanim zaczniesz", ["Zezwól na dostęp do wszystkich plików i instalowanie aplikacji, gdy pojawi się prośba.", "Podczas instalacji urządzenie powinno być naładowane i połączone z Wi-Fi.", "Istniejący folder iGO nie jest nadpisywany: najpierw sam zmień jego nazwę lub go usuń."]],
        ["install", "Instalacja zestawu", ["Wpisz kod dostępu i naciśnij Aktywuj.", "Aplikacja pobiera i sprawdza każdy plik, instaluje aplikacje i rozpakowuje mapy do iGO.", "Instalację można wstrzymać i wznowić; ukończone kroki nie są powtarzane."]],
        ["maps", "Aktualizacja map", ["Otwórz Aktualizację map na ekranie głównym.", "Wybierz pamięć z folderem iGO; stare mapy są zachowane jako kopia, dopóki nowe nie zostaną zainstalowane."]]] }
  };
  var CONTACTS = [["whatsapp", "WhatsApp"], ["telegram", "Telegram"], ["email", "E-mail"], ["website", "Web"]];
  var host = window.DrataVioGuideHost, lang = "en", section = "", menu = 0;

  function text() { return T[lang] || T.en; }
  function el(tag, label, action) {
    var node = document.createElement(tag);
    node.textContent = label;
    if (action) node.addEventListener("click", action);
    return node;
  }
  function remember() {
    var page = document.getElementById("page");
    host.remember(JSON.stringify({ section: section, index: Math.round(page.scrollTop), part: 0, menu: menu }));
  }
  function show(id, index) {
    var page = document.getElementById("page"), t = text(), found = null;
    t.sections.forEach(function (s, i) { if (s[0] === id) { found = s; menu = i; } });
    section = found ? id : "";
    page.textContent = "";
    if (!found) {
      page.appendChild(el("h1", t.title));
      t.sections.forEach(function (s) { page.appendChild(el("button", s[1], function () { show(s[0], 0); })); });
      page.appendChild(el("h1", t.contacts));
      CONTACTS.forEach(function (c) { page.appendChild(el("button", c[1], function () { host.contact(c[0]); })); });
    } else {
      page.appendChild(el("button", "← " + t.back, function () { show("", 0); }));
      page.appendChild(el("h1", found[1]));
      found[2].forEach(function (line) { page.appendChild(el("p", line)); });
    }
    page.scrollTop = index || 0;
    remember();
  }

  window.DrataVioGuide = {
    back: function () { if (!section) return false; show("", 0); return true; },
    setLanguage: function (value) { if (T[value] && value !== lang) { lang = value; show(section, 0); } },
    resize: function () { document.body.className = window.innerWidth >= 600 ? "tablet" : ""; }
  };

  window.addEventListener("DOMContentLoaded", function () {
    try {
      var config = JSON.parse(host.configuration()), position = config.position || {};
      lang = T[config.language] ? config.language : "en";
      document.body.className = config.tablet ? "tablet" : "";
      document.getElementById("page").addEventListener("scroll", remember);
      show(config.anchor || position.section || "", config.anchor ? 0 : position.index);
      host.loaded();
    } catch (e) {
      host.failed(String(e && e.message || e));
    }
  });
})();
