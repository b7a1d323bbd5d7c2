/*
 * Translates Russian message texts into Polish, English or Ukrainian at display time, then hands
 * them to Android dialogs and toasts. A static table maps each Russian text, whether a whole
 * message or a fragment, to its three translations. translate picks a column from the language
 * code, and translateParts first tries an exact lookup. If that fails, it strips known fragments
 * off the front or back of a composed text recursively, leaving unmatched pieces such as paths or
 * numbers as they are. The AlertDialog.Builder and Toast wrappers send every String through local,
 * which reads the language with Texts.language from the builder's or caller's context.
 */
package com.dratavio.plus.kml;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.dratavio.plus.Texts;

import java.util.LinkedHashMap;
import java.util.Map;

// Runtime translations for already formatted KML/iGO messages, including
// messages concatenated from several localized fragments.
public final class KmlDisplayText {
    /**
     * Keys are the Russian source texts, and each value holds the pl, en and uk forms in that
     * order. LinkedHashMap keeps insertion order, and translateParts walks the entries in that
     * order, taking the first key that matches. So a key that starts with a shorter key must be
     * added before it, which is why longer texts come first. Only the static initializer and add
     * write to this map; after class initialization it is only read.
     */
    private static final Map<String, String[]> words = new LinkedHashMap<>();
    static {
        // 0=pl, 1=en, 2=uk.
        add("Разрешите DrataVio Plus доступ к внутренней памяти, чтобы обновлять KML и сохранять резервные копии.",
                "Zezwól DrataVio Plus na dostęp do pamięci wewnętrznej, aby aktualizować pliki KML i zapisywać kopie zapasowe.",
                "Allow DrataVio Plus to access internal storage to update KML files and save backups.",
                "Дозвольте DrataVio Plus доступ до внутрішньої пам’яті, щоб оновлювати файли KML і зберігати резервні копії.");
        add("Незавершённая операция этого запроса имеет другое содержимое; повторное изменение остановлено",
                "Niedokończona operacja tego żądania ma inną zawartość; ponowna zmiana została wstrzymana",
                "The unfinished operation of this request has different content; the repeated change was stopped",
                "Незавершена операція цього запиту має інший вміст; повторну зміну зупинено");
        // Keys ending in ": " or a trailing space take a variable part appended after them. Prefix
        // matching translates the key and leaves whatever follows it untranslated.
        add("После незавершённой операции KML изменён извне. Автоматический повтор остановлен; копия: ",
                "Po niedokończonej operacji plik KML został zmieniony z zewnątrz. Automatyczne powtórzenie wstrzymano; kopia: ",
                "After an unfinished operation the KML file was changed from outside. Automatic retry was stopped; copy: ",
                "Після незавершеної операції KML змінено ззовні. Автоматичний повтор зупинено; копія: ");
        add("Для обновления точек разрешите DrataVio Plus доступ к файлам и повторите действие в iGO.",
                "Aby zaktualizować punkty, zezwól aplikacji DrataVio Plus na dostęp do plików i ponów czynność w iGO.",
                "To update points, allow DrataVio Plus to access files and try again in iGO.",
                "Щоб оновити точки, надайте DrataVio Plus доступ до файлів і повторіть дію в iGO.");
        // This key begins with two newlines, so it matches when this sentence is appended to
        // another message. The newlines are part of the key and of every translation, so the blank
        // line between the two parts survives translation.
        add("\n\nРазрешения для маршрута сохранены. Можно вернуться в iGO и повторить действие.",
                "\n\nZezwolenia dla trasy zostały zapisane. Wróć do iGO i ponów czynność.",
                "\n\nThe route permissions have been saved. Return to iGO and try again.",
                "\n\nДозволи для маршруту збережено. Поверніться до iGO й повторіть дію.");
        add("Команда разрешённых точек в iGO изменилась; выполняется проверка новой команды.",
                "Polecenie dozwolonych punktów w iGO zmieniło się; trwa sprawdzanie nowego polecenia.",
                "The allowed points command in iGO has changed; the new command is being checked.",
                "Команда дозволених точок в iGO змінилася; виконується перевірка нової команди.");
        add("В KML есть незакрытые теги; доступны только локально сбалансированные элементы",
                "W pliku KML są niezamknięte znaczniki; dostępne są tylko lokalnie zrównoważone elementy",
                "KML has unclosed tags; only locally balanced elements are available.",
                "У KML є незакриті теги; доступні тільки локально збалансовані елементи");
        add("Слишком много точек с одинаковыми координатами; уточните категорию в навигации",
                "Zbyt wiele punktów o tych samych współrzędnych; wskaż kategorię w nawigacji",
                "Too many points with the same coordinates; choose the category in the navigation",
                "Забагато точок з однаковими координатами; уточніть категорію в навігації");
        add("Команда редактора в iGO изменилась. Повторите нужное действие в навигации.",
                "Polecenie edytora w iGO zmieniło się. Powtórz potrzebną czynność w nawigacji.",
                "The editor command in iGO has changed. Repeat the action in the navigation.",
                "Команда редактора в iGO змінилася. Повторіть потрібну дію в навігації.");
        add("KML изменился во время создания резервной копии; исходный файл сохранён",
                "Plik KML zmienił się podczas tworzenia kopii zapasowej; plik źródłowy został zachowany",
                "The KML file changed while the backup was being made; the original file is kept",
                "KML змінився під час створення резервної копії; початковий файл збережено");
        add("Команда iGO продолжает меняться. Повторите нужное действие в навигации.",
                "Polecenie iGO nadal się zmienia. Powtórz czynność w nawigacji.",
                "The iGO command is still changing. Repeat the action in the navigation app.",
                "Команда iGO продовжує змінюватися. Повторіть потрібну дію в навігаторі.");
        add("iGO не передал команду. Повторите действие в iGO.",
                "iGO nie przekazało polecenia. Powtórz czynność w iGO.",
                "iGO did not pass the command. Repeat the action in iGO.",
                "iGO не передав команду. Повторіть дію в iGO.");
        add("Команда редактора ещё меняется. Подождите и повторите действие в iGO.",
                "Polecenie edytora jeszcze się zmienia. Poczekaj i powtórz czynność w iGO.",
                "The editor command is still changing. Wait and repeat the action in iGO.",
                "Команда редактора ще змінюється. Зачекайте й повторіть дію в iGO.");
        add("Кодировка KML не поддерживает безопасное побайтовое редактирование",
                "Kodowanie pliku KML nie pozwala na bezpieczną edycję bajt po bajcie",
                "The KML encoding does not allow safe byte-by-byte editing",
                "Кодування KML не підтримує безпечне побайтове редагування");
        add("KML сохранён и проверен, но не удалось убрать его служебный файл ",
                "Plik KML zapisano i sprawdzono, ale nie udało się usunąć jego pliku pomocniczego ",
                "The KML file was saved and checked, but its service file could not be removed: ",
                "KML збережено й перевірено, але не вдалося прибрати його службовий файл ");
        add("Команда разрешённых точек ещё меняется. Повторите действие в iGO.",
                "Polecenie dozwolonych punktów jeszcze się zmienia. Powtórz czynność w iGO.",
                "The allowed points command is still changing. Repeat the action in iGO.",
                "Команда дозволених точок ще змінюється. Повторіть дію в iGO.");
        add("Не удалось завершить запись и восстановить KML. Резервная копия: ",
                "Nie udało się dokończyć zapisu i przywrócić pliku KML. Kopia zapasowa: ",
                "Could not finish writing and restore the KML file. Backup: ",
                "Не вдалося завершити запис і відновити KML. Резервна копія: ");
        add("Выбранная точка больше не соответствует KML. Повторите выбор",
                "Wybrany punkt nie odpowiada już plikowi KML. Wybierz ponownie",
                "The selected point no longer matches the KML file. Select it again",
                "Вибрана точка більше не відповідає KML. Повторіть вибір");
        add("Проверка добавленного Placemark не пройдена; файл не изменён",
                "Dodany Placemark nie przeszedł sprawdzenia; plik nie został zmieniony",
                "The added Placemark did not pass the check; the file was not changed",
                "Доданий Placemark не пройшов перевірку; файл не змінено");
        add("Файл появился во время обновления; он сохранён без изменений",
                "Plik pojawił się podczas aktualizacji; pozostawiono go bez zmian",
                "The file appeared during the update; it was left unchanged",
                "Файл з’явився під час оновлення; його залишено без змін");
        add("Сохранение не завершено; исходный KML восстановлен. Копия: ",
                "Zapis nie został dokończony; przywrócono pierwotny plik KML. Kopia: ",
                "Saving was not completed; the original KML file was restored. Copy: ",
                "Збереження не завершено; початковий KML відновлено. Копія: ");
        add("UTF-16 KML требует предварительного преобразования в UTF-8",
                "Plik KML w UTF-16 wymaga wcześniejszej konwersji do UTF-8",
                "A UTF-16 KML file must first be converted to UTF-8",
                "KML у UTF-16 потребує попереднього перетворення в UTF-8");
        add("Команда iGO ещё сохраняется; выбор профиля будет повторён.",
                "iGO nadal zapisuje polecenie. Wybór profilu zostanie powtórzony.",
                "iGO is still saving the command. Profile selection will be retried.",
                "iGO ще зберігає команду. Вибір профілю буде повторено.");
        add("Не удалось проверить новый файл и восстановить прежний: ",
                "Nie udało się sprawdzić nowego pliku i przywrócić poprzedniego: ",
                "Could not check the new file and restore the previous one: ",
                "Не вдалося перевірити новий файл і відновити попередній: ");
        add("Нельзя удалить эту точку без изменения соседней разметки",
                "Nie można usunąć tego punktu bez zmiany sąsiednich znaczników",
                "This point cannot be removed without changing the neighbouring markup",
                "Цю точку не можна видалити без зміни сусідньої розмітки");
        add("Несколько папок или файлов отличаются только регистром: ",
                "Kilka folderów lub plików różni się tylko wielkością liter: ",
                "Several folders or files differ only in letter case: ",
                "Кілька папок або файлів відрізняються лише регістром літер: ");
        add("Команда разрешённых точек заменена другой командой iGO.",
                "Polecenie dozwolonych punktów zostało zastąpione innym poleceniem iGO.",
                "The allowed points command was replaced by another iGO command.",
                "Команду дозволених точок замінено іншою командою iGO.");
        add("Идентификатор запроса уже использован другой операцией",
                "Identyfikator żądania został już użyty przez inną operację",
                "The request identifier has already been used by another operation",
                "Ідентифікатор запиту вже використано іншою операцією");
        add("Найдено несколько KML-точек. Выберите отдельную точку.",
                "Znaleziono kilka punktów KML. Wybierz jeden punkt.",
                "Several KML points were found. Select a single point.",
                "Знайдено кілька точок KML. Виберіть окрему точку.");
        add("iGO ещё сохраняет настройки. Подождите и повторите.",
                "iGO jeszcze zapisuje ustawienia. Poczekaj i powtórz.",
                "iGO is still saving its settings. Wait and repeat.",
                "iGO ще зберігає налаштування. Зачекайте й повторіть.");
        add("KML изменился перед сохранением. Повторите операцию",
                "Plik KML zmienił się przed zapisaniem. Powtórz operację",
                "The KML file changed before saving. Repeat the operation",
                "KML змінився перед збереженням. Повторіть операцію");
        add("Папка iGO находится вне выбранного общего хранилища",
                "Folder iGO znajduje się poza wybraną pamięcią współdzieloną",
                "The iGO folder is outside the selected shared storage",
                "Папка iGO розташована поза вибраним спільним сховищем");
        add("KML изменился после выбора точки. Повторите выбор",
                "Plik KML zmienił się po wybraniu punktu. Wybierz ponownie",
                "The KML file changed after the point was selected. Select it again",
                "KML змінився після вибору точки. Повторіть вибір");
        add("Квитанция операции не прошла проверку целостности",
                "Potwierdzenie operacji nie przeszło kontroli integralności",
                "The operation receipt failed the integrity check",
                "Квитанція операції не пройшла перевірку цілісності");
        add("Удаление доступно только для выбранной KML-точки.",
                "Usuwanie jest dostępne tylko dla wybranego punktu KML.",
                "Removal is available only for the selected KML point.",
                "Видалення доступне лише для вибраної точки KML.");
        add("Нет полной команды обновления разрешённых точек.",
                "Brak pełnego polecenia aktualizacji dozwolonych punktów.",
                "There is no complete command to update the allowed points.",
                "Немає повної команди оновлення дозволених точок.");
        add("Команда редактора заменена другой командой iGO.",
                "Polecenie edytora zostało zastąpione innym poleceniem iGO.",
                "The editor command was replaced by another iGO command.",
                "Команду редактора замінено іншою командою iGO.");
        add("Отсутствует или повреждён идентификатор запроса",
                "Brak identyfikatora żądania lub jest on uszkodzony",
                "The request identifier is missing or damaged",
                "Відсутній або пошкоджений ідентифікатор запиту");
        add("Команда изменилась. Повторите действие в iGO.",
                "Polecenie zmieniło się. Powtórz czynność w iGO.",
                "The command has changed. Repeat the action in iGO.",
                "Команда змінилася. Повторіть дію в iGO.");
        add("Некорректный номер команды разрешённых точек.",
                "Nieprawidłowy numer polecenia dozwolonych punktów.",
                "Invalid number of the allowed points command.",
                "Некоректний номер команди дозволених точок.");
        add("Проверка содержимого нового файла не пройдена",
                "Zawartość nowego pliku nie przeszła sprawdzenia",
                "The content of the new file did not pass the check",
                "Вміст нового файлу не пройшов перевірку");
        add("Управляемый файл заменён папкой или ссылкой: ",
                "Zarządzany plik został zastąpiony folderem lub dowiązaniem: ",
                "The managed file was replaced by a folder or a link: ",
                "Керований файл замінено папкою або посиланням: ");
        // A key is recognised only at the very start or the very end of the text still left to
        // translate. A fragment like this one, opening with ". ", is therefore translated only
        // when it ends that text or when it is that whole text.
        add(". Уберите неоднозначность перед обновлением ",
                ". Usuń niejednoznaczność przed aktualizacją ",
                ". Remove the ambiguity before updating ",
                ". Усуньте неоднозначність перед оновленням ");
        add("В комплекте отсутствуют две иконки DLX_allow",
                "W zestawie brakuje dwóch ikon DLX_allow", "Two DLX_allow icons are missing from the set",
                "У комплекті бракує двох іконок DLX_allow");
        add("Не сохранён номер команды разрешённых точек.",
                "Numer polecenia dozwolonych punktów nie został zapisany.",
                "The number of the allowed points command was not saved.",
                "Номер команди дозволених точок не збережено.");
        add("Проверка команды разрешённых точек прервана.",
                "Sprawdzanie polecenia dozwolonych punktów zostało przerwane.",
                "The check of the allowed points command was interrupted.",
                "Перевірку команди дозволених точок перервано.");
        add("Слишком длинное название или описание точки.",
                "Zbyt długa nazwa lub opis punktu.", "The name or description of the point is too long.",
                "Задовга назва або опис точки.");
        add("Файл настроек iGO отсутствует или слишком большой.",
                "Brak pliku ustawień iGO lub jest on zbyt duży.",
                "The iGO settings file is missing or too large.",
                "Файл налаштувань iGO відсутній або завеликий.");
        add("Исходный файл изменился во время обновления",
                "Plik źródłowy zmienił się podczas aktualizacji",
                "The original file changed during the update",
                "Початковий файл змінився під час оновлення");
        add("Не удалось изменить точку. Повторите в iGO.",
                "Nie udało się zmienić punktu. Powtórz w iGO.",
                "Could not change the point. Repeat in iGO.",
                "Не вдалося змінити точку. Повторіть в iGO.");
        add("Слишком много совпадающих точек в одном KML",
                "Zbyt wiele pasujących punktów w jednym pliku KML", "Too many matching points in one KML",
                "Забагато однакових точок в одному KML");
        add("Команда разрешённых точек ещё сохраняется.",
                "Polecenie dozwolonych punktów jest jeszcze zapisywane.",
                "The allowed points command is still being saved.",
                "Команда дозволених точок ще зберігається.");
        add("Не удалось прочитать файл настроек iGO.",
                "Nie udało się odczytać pliku ustawień iGO.",
                "Could not read the iGO settings file.",
                "Не вдалося прочитати файл налаштувань iGO.");
        add("Некорректные данные для управляемого файла",
                "Nieprawidłowe dane dla zarządzanego pliku", "Invalid data for the managed file",
                "Некоректні дані для керованого файлу");
        add("Ожидался файл настроек активного профиля iGO",
                "Oczekiwano pliku ustawień aktywnego profilu iGO",
                "The settings file of the active iGO profile was expected",
                "Очікувався файл налаштувань активного профілю iGO");
        // The byte offset that follows this key is left as digits after the prefix is replaced, so
        // the same number shows in every language.
        add("Незакрытый комментарий в конце KML, byte ",
                "Niezamknięty komentarz na końcu pliku KML, byte ",
                "Unclosed comment at the end of KML, byte ",
                "Незакритий коментар у кінці KML, байт ");
        add("Слишком длинное или повреждённое поле KML",
                "Zbyt długie lub uszkodzone pole KML", "A KML field is too long or damaged",
                "Задовге або пошкоджене поле KML");
        add("Список разрешённых точек ещё сохраняется.",
                "Lista dozwolonych punktów jest jeszcze zapisywana.",
                "The list of allowed points is still being saved.",
                "Список дозволених точок ще зберігається.");
        add(". Повторите обновление при закрытой iGO.",
                ". Powtórz aktualizację przy zamkniętym iGO.", ". Repeat the update with iGO closed.",
                ". Повторіть оновлення при закритій iGO.");
        add("KML с DTD не редактируется автоматически",
                "Plik KML z DTD nie jest edytowany automatycznie", "KML with DTD cannot be edited automatically",
                "KML з DTD не редагується автоматично");
        add("Некорректные координаты выбранной точки.",
                "Nieprawidłowe współrzędne wybranego punktu.",
                "Invalid coordinates of the selected point.",
                "Некоректні координати вибраної точки.");
        add("Путь находится вне выбранной папки iGO: ",
                "Ścieżka znajduje się poza wybranym folderem iGO: ",
                "The path is outside the selected iGO folder: ",
                "Шлях розташований поза вибраною папкою iGO: ");
        add("Слишком большой номер команды редактора.",
                "Zbyt duży numer polecenia edytora.", "The number of the editor command is too large.",
                "Завеликий номер команди редактора.");
        add("В названии есть недопустимый символ XML",
                "Nazwa zawiera niedozwolony znak XML", "The name contains an XML character that is not allowed",
                "У назві є неприпустимий символ XML");
        add("Имя выбранной точки не совпадает с KML.",
                "Nazwa wybranego punktu nie zgadza się z plikiem KML.",
                "The name of the selected point does not match the KML file.",
                "Назва вибраної точки не збігається з KML.");
        add("Не определён профиль разрешённых точек.",
                "Nie określono profilu dozwolonych punktów.",
                "The profile of the allowed points is not defined.",
                "Не визначено профіль дозволених точок.");
        add("Проверка сохранения настроек iGO прервана",
                "Sprawdzanie zapisu ustawień iGO zostało przerwane",
                "The check of saving the iGO settings was interrupted",
                "Перевірку збереження налаштувань iGO перервано");
        add("Небезопасная или отсутствующая папка: ",
                "Niebezpieczny lub brakujący folder: ", "Unsafe or missing folder: ",
                "Небезпечна або відсутня папка: ");
        add("Неизвестная команда редактирования KML",
                "Nieznane polecenie edycji KML", "Unknown KML editing command",
                "Невідома команда редагування KML");
        add("Некорректная ссылка на резервную копию",
                "Nieprawidłowe odwołanie do kopii zapasowej", "Invalid reference to the backup",
                "Некоректне посилання на резервну копію");
        add("Запись постороннего файла запрещена: ",
                "Zapis obcego pliku jest zabroniony: ", "Writing a foreign file is not allowed: ",
                "Запис стороннього файлу заборонено: ");
        add("Небезопасный или отсутствующий файл: ",
                "Niebezpieczny lub brakujący plik: ", "Unsafe or missing file: ",
                "Небезпечний або відсутній файл: ");
        add("Недопустимый символ в названии точки.",
                "Niedozwolony znak w nazwie punktu.", "A character in the point name is not allowed.",
                "Неприпустимий символ у назві точки.");
        add("Некорректный номер команды редактора.",
                "Nieprawidłowy numer polecenia edytora.", "Invalid number of the editor command.",
                "Некоректний номер команди редактора.");
        add("Проверка временного файла не пройдена",
                "Plik tymczasowy nie przeszedł sprawdzenia", "The temporary file did not pass the check",
                "Тимчасовий файл не пройшов перевірку");
        add("KML отсутствует или превышает 64 МиБ",
                "Brak pliku KML lub przekracza on 64 MiB", "The KML file is missing or larger than 64 MiB",
                "KML відсутній або перевищує 64 МіБ");
        add("Не удалось проверить резервную копию",
                "Nie udało się sprawdzić kopii zapasowej", "Could not check the backup",
                "Не вдалося перевірити резервну копію");
        add("Не удалось сохранить название точки.",
                "Nie udało się zapisać nazwy punktu.", "Could not save the point name.",
                "Не вдалося зберегти назву точки.");
        add("Проверка записанного KML не пройдена",
                "Zapisany plik KML nie przeszedł sprawdzenia", "The written KML file did not pass the check",
                "Записаний KML не пройшов перевірку");
        add("Проверка команды редактора прервана.",
                "Sprawdzanie polecenia edytora zostało przerwane.",
                "The check of the editor command was interrupted.",
                "Перевірку команди редактора перервано.");
        add("Резервная копия не прошла проверку: ",
                "Kopia zapasowa nie przeszła sprawdzenia: ", "The backup did not pass the check: ",
                "Резервна копія не пройшла перевірку: ");
        add("Название точки длиннее 512 символов",
                "Nazwa punktu jest dłuższa niż 512 znaków",
                "The point name is longer than 512 characters",
                "Назва точки довша за 512 символів");
        add("Недопустимый диапазон изменения KML",
                "Niedozwolony zakres zmiany KML", "The range of the KML change is not allowed",
                "Неприпустимий діапазон зміни KML");
        add("Проверка восстановления не пройдена",
                "Sprawdzenie przywrócenia nie powiodło się", "The restore check failed",
                "Перевірку відновлення не пройдено");
        add("Неизвестная категория новой точки.",
                "Nieznana kategoria nowego punktu.", "Unknown category of the new point.",
                "Невідома категорія нової точки.");
        add("Неоднозначные имена папок/файлов: ",
                "Niejednoznaczne nazwy folderów / plików: ", "Ambiguous folder/file names: ",
                "Неоднозначні імена папок/файлів: ");
        add("Общее хранилище не является папкой",
                "Pamięć współdzielona nie jest folderem", "Shared storage is not a folder",
                "Спільне сховище не є папкою");
        add("Ожидалась команда добавления точки",
                "Oczekiwano polecenia dodania punktu", "A command to add a point was expected",
                "Очікувалась команда додавання точки");
        add("Слишком большая квитанция операции",
                "Potwierdzenie operacji jest zbyt duże", "The operation receipt is too large",
                "Завелика квитанція операції");
        add("Точка принадлежит другой папке iGO",
                "Punkt należy do innego folderu iGO", "The point belongs to another iGO folder",
                "Точка належить іншій папці iGO");
        add("Файл изменился во время проверки: ",
                "Plik zmienił się podczas sprawdzania: ", "The file changed during the check: ",
                "Файл змінився під час перевірки: ");
        add("Файл превышает допустимый размер: ",
                "Plik przekracza dopuszczalny rozmiar: ", "The file is larger than allowed: ",
                "Файл перевищує допустимий розмір: ");
        add("Эта KML-категория не редактируется",
                "Ta kategoria KML nie jest edytowana", "This KML category cannot be edited",
                "Ця категорія KML не редагується");
        add("Неизвестная декларация XML, byte ",
                "Nieznana deklaracja XML, byte ", "Unknown XML declaration, byte ",
                "Невідома декларація XML, байт ");
        add("План относится к другой папке iGO",
                "Plan dotyczy innego folderu iGO", "The plan relates to another iGO folder",
                "План стосується іншої папки iGO");
        // The leading space lets this sentence be appended directly to an earlier one. It is
        // peeled off by the suffix test, and the translated sentence keeps the space.
        add(" Незавершённый новый файл убран.",
                " Niedokończony nowy plik został usunięty.", " The unfinished new file was removed.",
                " Незавершений новий файл прибрано.");
        add("Незакрытая инструкция XML, byte ",
                "Niezamknięta instrukcja XML, byte ", "Unclosed XML instruction, byte ",
                "Незакрита інструкція XML, байт ");
        add("Неизвестная иконка в комплекте: ",
                "Nieznana ikona w zestawie: ", "Unknown icon in the set: ",
                "Невідома іконка в комплекті: ");
        add("Ожидалась команда удаления точки",
                "Oczekiwano polecenia usunięcia punktu", "A point removal command was expected",
                "Очікувалась команда видалення точки");
        add("Файл изменился во время чтения: ",
                "Plik zmienił się podczas odczytu: ", "The file changed while it was being read: ",
                "Файл змінився під час читання: ");
        add("Не определён профиль редактора.",
                "Nie określono profilu edytora.", "The editor profile is not defined.",
                "Не визначено профіль редактора.");
        add("Не удалось безопасно проверить ",
                "Nie udało się bezpiecznie sprawdzić ", "Could not safely check ",
                "Не вдалося безпечно перевірити ");
        add("Неизвестная операция редактора.",
                "Nieznana operacja edytora.", "Unknown editor operation.",
                "Невідома операція редактора.");
        add("Несогласованные XML-теги перед ",
                "Niezgodne znaczniki XML przed ", "Mismatched XML tags before ",
                "Неузгоджені XML-теги перед ");
        add("Повреждена иконка в комплекте: ",
                "Uszkodzona ikona w zestawie: ", "Damaged icon in the set: ",
                "Пошкоджена іконка в комплекті: ");
        // Added before the same text without the trailing ": " (further down), so a message with
        // appended details matches this longer key first. The bare text still translates through
        // the exact lookup, which always runs before partial matching.
        add("Повреждена квитанция операции: ",
                "Uszkodzone potwierdzenie operacji: ", "The operation receipt is damaged: ",
                "Пошкоджена квитанція операції: ");
        add("Координаты вне допустимых пределов.",
                "Współrzędne poza dozwolonym zakresem.", "The coordinates are out of range.",
                "Координати поза допустимими межами.");
        add("Некорректный размер нового KML",
                "Nieprawidłowy rozmiar nowego pliku KML", "Invalid size of the new KML file",
                "Некоректний розмір нового KML");
        add("Резервная копия уже существует",
                "Kopia zapasowa już istnieje", "A backup already exists",
                "Резервна копія вже існує");
        add("Символьная ссылка в пути KML: ",
                "Dowiązanie symboliczne w ścieżce KML: ", "Symbolic link in the KML path: ",
                "Символьне посилання в шляху KML: ");
        // Keys beginning with "»" close a quoted name. A text that starts with an opening key
        // ending in "«" and ends with one of these has both ends peeled off in turn, leaving only
        // the quoted name untranslated.
        add("» повреждена; файл не изменён",
                "» jest uszkodzony; plik nie został zmieniony", "» is damaged; the file was not changed",
                "» пошкоджена; файл не змінено");
        add("Выберите активный профиль iGO",
                "Wybierz aktywny profil iGO", "Select the active iGO profile",
                "Виберіть активний профіль iGO");
        add("Не выбрана точка для удаления",
                "Nie wybrano punktu do usunięcia", "No point is selected for removal",
                "Не вибрано точку для видалення");
        add("Неизвестная категория точки: ",
                "Nieznana kategoria punktu: ", "Unknown point category: ",
                "Невідома категорія точки: ");
        add("Некорректные координаты точки",
                "Nieprawidłowe współrzędne punktu", "Invalid coordinates of the point",
                "Некоректні координати точки");
        add("Повреждена квитанция операции",
                "Uszkodzone potwierdzenie operacji", "The operation receipt is damaged",
                "Пошкоджена квитанція операції");
        add("Путь iGO не является папкой: ",
                "Ścieżka iGO nie jest folderem: ", "The iGO path is not a folder: ",
                "Шлях iGO не є папкою: ");
        add("Путь находится вне папки iGO",
                "Ścieżka znajduje się poza folderem iGO", "The path is outside the iGO folder",
                "Шлях розташований поза папкою iGO");
        add(". Укажите её реальный путь.",
                ". Wskaż jego rzeczywistą ścieżkę.", ". Specify its real path.",
                ". Укажіть її справжній шлях.");
        add("Найдена другая копия имени ",
                "Znaleziono inną kopię nazwy ", "Found another copy of the name ",
                "Знайдено іншу копію імені ");
        add("Неизвестная кодировка KML: ",
                "Nieznane kodowanie KML: ", "Unknown KML encoding: ",
                "Невідоме кодування KML: ");
        add("Некорректный XML-тег, byte ",
                "Nieprawidłowy znacznik XML, byte ", "Invalid XML tag, byte ",
                "Некоректний XML-тег, байт ");
        add("»; добавление неоднозначно",
                "»; dodanie jest niejednoznaczne", "»; adding is ambiguous",
                "»; додавання неоднозначне");
        add("Вместо папки найден файл: ",
                "Zamiast folderu znaleziono plik: ", "Instead of a folder, a file was found: ",
                "Замість папки знайдено файл: ");
        add("Не указан путь к папке iGO",
                "Nie podano ścieżki do folderu iGO", "The path to the iGO folder is not given",
                "Не вказано шлях до папки iGO");
        // When this key opens a text, the prefix test replaces it. The rest, starting with the
        // name after "«", goes back into translateParts, where a closing key starting with "»" can
        // still be found at the end.
        add("Неожиданная иконка папки «",
                "Nieoczekiwana ikona folderu «", "Unexpected icon of the folder «",
                "Неочікувана іконка папки «");
        add("Нет команды редактора KML.",
                "Brak polecenia edytora KML.", "There is no KML editor command.",
                "Немає команди редактора KML.");
        add("Общее хранилище недоступно",
                "Pamięć współdzielona jest niedostępna", "Shared storage is unavailable",
                "Спільне сховище недоступне");
        add("Не удалось изменить точку",
                "Nie udało się zmienić punktu", "Could not change the point",
                "Не вдалося змінити точку");
        add("Не удалось обновить точки",
                "Nie udało się zaktualizować punktów", "Could not update points",
                "Не вдалося оновити точки");
        add("Незакрытая декларация XML",
                "Niezamknięta deklaracja XML", "Unclosed XML declaration",
                "Незакрита декларація XML");
        add("Нужен доступ к файлам iGO",
                "Potrzebny jest dostęp do plików iGO", "Access to iGO files is required",
                "Потрібен доступ до файлів iGO");
        add("Ошибка безопасной записи ",
                "Błąd bezpiecznego zapisu ", "Safe writing error ",
                "Помилка безпечного запису ");
        add("Не удалось очистить кэш ",
                "Nie udało się wyczyścić pamięci podręcznej ", "Could not clear the cache ",
                "Не вдалося очистити кеш ");
        // Like the other space-led sentences, this matches as a suffix after a preceding message
        // and keeps the space in each translation.
        add(" Прежний файл сохранён.",
                " Poprzedni plik został zachowany.", " The previous file is kept.",
                " Попередній файл збережено.");
        add("Лишний закрывающий тег ",
                "Zbędny znacznik zamykający ", "Extra closing tag ",
                "Зайвий закривальний тег ");
        add("Незакрытый CDATA, byte ",
                "Niezamknięty CDATA, byte ", "Unclosed CDATA, byte ",
                "Незакритий CDATA, байт ");
        // Must stay ahead of the shorter "Папка iGO не найдена" further down. For "Папка iGO не
        // найдена в /x" in English, this key gives "iGO folder not found in /x". If the shorter
        // key came first, the result would be "iGO folder not found" plus an untranslated " в /x".
        add("Папка iGO не найдена в ",
                "Nie znaleziono folderu iGO w ", "iGO folder not found in ",
                "Папку iGO не знайдено в ");
        add("Точка не найдена в KML.",
                "Nie znaleziono punktu w KML.", "The point was not found in the KML file.",
                "Точку не знайдено в KML.");
        // Placed before the same text without ": " so that a size message followed by a file name
        // matches here, not at the shorter key, which would leave ": " and the name behind.
        add("Файл превышает 64 МиБ: ",
                "Plik przekracza 64 MiB: ", "The file is larger than 64 MiB: ",
                "Файл перевищує 64 МіБ: ");
        add("Некорректный путь KML",
                "Nieprawidłowa ścieżka KML", "Invalid KML path",
                "Некоректний шлях KML");
        add("Откройте iGO вручную.",
                "Otwórz iGO ręcznie.", "Open iGO manually.",
                "Відкрийте iGO вручну.");
        add("Файл превышает 64 МиБ",
                "Plik przekracza 64 MiB", "File exceeds 64 MiB",
                "Файл перевищує 64 МіБ");
        add("Не выбран файл настроек iGO",
                "Nie wybrano pliku ustawień iGO", "The iGO settings file is not selected",
                "Не вибрано файл налаштувань iGO");
        add("Папка iGO не найдена",
                "Nie znaleziono folderu iGO", "iGO folder not found",
                "Папку iGO не знайдено");
        // At 20 characters with a space, this fragment can be matched as a prefix, with the text
        // after it kept as is.
        add("Разрешённый участок ",
                "Dozwolony odcinek ", "Allowed section ",
                "Дозволена ділянка ");
        add("Точка уже обработана",
                "Punkt został już przetworzony", "The point has already been processed",
                "Точку вже оброблено");
        add("Не задана папка iGO",
                "Nie podano folderu iGO", "The iGO folder is not set",
                "Не задано папку iGO");
        add("Открыть DrataVio Plus", "Otwórz DrataVio Plus", "Open DrataVio Plus",
                "Відкрити DrataVio Plus");
        add(" несколько папок «", " jest kilka folderów «", " there are several folders «",
                " кілька папок «");
        add("SHA-256 недоступен", "SHA-256 nie jest dostępny", "SHA-256 unavailable", "SHA-256 недоступний");
        add("Не найдена папка: ", "Nie znaleziono folderu: ", "Folder not found: ", "Не знайдено папку: ");
        add(". Файл не изменён", ". Plik nie został zmieniony", ". The file was not changed", ". Файл не змінено");
        add("Открыть настройки", "Otwórz ustawienia", "Open settings",
                "Відкрити налаштування");
        add("KML не найден: ", "Nie znaleziono pliku KML: ", "KML not found: ", "KML не знайдено: ");
        add("Вернуться в iGO", "Wróć do iGO", "Return to iGO", "Повернутися до iGO");
        add("Точка добавлена", "Punkt dodany", "Point added", "Точку додано");
        add("Точка удалена", "Punkt usunięty", "Point removed", "Точку видалено");
        // " нет папки «" is exactly 12 characters long, the shortest length that still passes the
        // partial-match filter, so it can be found at either end of a longer text.
        add(" нет папки «", " nie ma folderu «", " there is no folder «", " немає папки «");
        // "Повторить" and "Отмена" have no space, and "Папка «" and "В " are shorter than 12
        // characters, so these entries translate only when the whole text equals the key. A
        // two-character key such as "В " would otherwise match the start of unrelated messages.
        add("Повторить", "Ponów próbę", "Try again", "Повторити");
        add("Папка «", "Folder «", "Folder «", "Папка «");
        add("Отмена", "Anuluj", "Cancel", "Скасувати");
        add("В ", "W ", "In ", "В ");
    }

    /**
     * No instances are made; the class only holds the static table and helpers.
     */
    private KmlDisplayText() {}

    /**
     * The Russian key is not stored in the array, so index 0 is Polish, 1 English and 2 Uzbek-free
     * Ukrainian order as passed: pl, en, uk. Calling add again with the same Russian key replaces
     * the translations but, per LinkedHashMap, keeps the key's original position in the iteration
     * order.
     */
    private static void add(String ru, String pl, String en, String uk) {
        words.put(ru, new String[]{pl, en, uk});
    }

    /**
     * Maps a language code to a column of the arrays built by add and then delegates to
     * translateParts. For the three supported languages value must not be null: words.get(null)
     * returns null, and the isEmpty call after it then throws NullPointerException.
     */
    public static String translate(String value, String language) {
        int column;
        if ("pl".equals(language)) {
            column = 0;
        } else if ("en".equals(language)) {
            column = 1;
        } else if ("uk".equals(language)) {
            column = 2;
        } else {
            // Any other code, null included, returns the text unchanged without even trying the
            // exact lookup, so the Russian source is shown as written.
            return value;
        }
        // Example with "en": "KML не найден: /sdcard/a.kml" has no exact entry, and the first key
        // it starts with is "KML не найден: ". The call returns "KML not found: " plus the
        // translation of "/sdcard/a.kml". No key matches that remainder, so it comes back as is,
        // giving "KML not found: /sdcard/a.kml".
        return translateParts(value, column, 0);
    }

    // Translates a composed message by peeling known fragments (at least 12 characters and
    // containing a space) off its start or end, in insertion order, up to eight levels deep.
    private static String translateParts(String value, int column, int depth) {
        // The exact lookup runs at every depth. A whole message, or a whole remainder that is
        // itself a key, translates directly, even a short key that the partial scan would skip.
        String[] exact = words.get(value);
        if (exact != null) return exact[column];
        // Empty text has nothing to match. The depth cap stops after eight peeled fragments and
        // returns whatever is left as it stands; each level removes at least 12 characters.
        if (value.isEmpty() || depth >= 8) return value;
        // Each level scans the whole table linearly. The first entry in insertion order that
        // matches on either side wins, and for any one entry the prefix test comes before the
        // suffix test. An earlier key matching at the end therefore beats a later key matching at
        // the start.
        for (Map.Entry<String, String[]> entry : words.entrySet()) {
            String russian = entry.getKey();
            // Short or space-free keys take part only in the exact lookup above, never in prefix
            // or suffix matching.
            if (russian.length() < 12 || russian.indexOf(' ') < 0) continue;
            if (value.startsWith(russian)) {
                // Example with "en": for "Ошибка безопасной записи temp.kml. Файл не изменён", the
                // key "Ошибка безопасной записи " is reached before ". Файл не изменён", giving
                // "Safe writing error " plus the translation of "temp.kml. Файл не изменён". That
                // call finds ". Файл не изменён" as a suffix and leaves "temp.kml", so the result
                // is "Safe writing error temp.kml. The file was not changed".
                return entry.getValue()[column] + translateParts(
                        value.substring(russian.length()), column, depth + 1);
            }
            // This mirrors the prefix case: the leading remainder is translated recursively and
            // the fragment's translation is appended, so variable text stays in its place between
            // translated pieces.
            if (value.endsWith(russian)) {
                return translateParts(value.substring(0, value.length() - russian.length()),
                        column, depth + 1) + entry.getValue()[column];
            }
        }
        // No key sits at either end, so the remainder is returned untouched. A known fragment
        // buried in the middle, with unknown text on both sides, also stays in Russian.
        return value;
    }

    /**
     * Bridges the CharSequence parameters of the Android APIs to translate, using the given
     * context to find the language.
     */
    private static CharSequence local(Context context, CharSequence sequence) {
        // Only plain String values are translated. A Spanned or other CharSequence passes through
        // unchanged, keeping its styling instead of being flattened by toString.
        if (!(sequence instanceof String)) return sequence;
        String value = sequence.toString();
        // Empty text is returned as the original object with no language lookup. Otherwise
        // Texts.language(context) supplies the code that chooses the column in translate.
        return value.isEmpty() ? sequence : translate(value, Texts.language(context));
    }

    /**
     * Each dialog wrapper returns what the builder method returns, so calls can be chained just as
     * on AlertDialog.Builder. The builder's own context decides the language.
     */
    public static AlertDialog.Builder setTitle(AlertDialog.Builder builder, CharSequence title) {
        return builder.setTitle(local(builder.getContext(), title));
    }

    public static AlertDialog.Builder setMessage(AlertDialog.Builder builder, CharSequence message) {
        return builder.setMessage(local(builder.getContext(), message));
    }

    /**
     * The listener is passed through untouched; only the button label is translated.
     */
    public static AlertDialog.Builder setPositiveButton(AlertDialog.Builder builder, CharSequence text,
                                                        DialogInterface.OnClickListener listener) {
        return builder.setPositiveButton(local(builder.getContext(), text), listener);
    }

    /**
     * Same as the positive-button wrapper. The negative and neutral variants differ only in which
     * builder method receives the translated label.
     */
    public static AlertDialog.Builder setNegativeButton(AlertDialog.Builder builder, CharSequence text,
                                                        DialogInterface.OnClickListener listener) {
        return builder.setNegativeButton(local(builder.getContext(), text), listener);
    }

    public static AlertDialog.Builder setNeutralButton(AlertDialog.Builder builder, CharSequence text,
                                                       DialogInterface.OnClickListener listener) {
        return builder.setNeutralButton(local(builder.getContext(), text), listener);
    }

    /**
     * Only creates the Toast with the translated text and the caller's duration. As with
     * Toast.makeText, the caller still has to call show().
     */
    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, local(context, text), duration);
    }
}
