/*
 * Helpers that turn times and the server's tag-marked answers into text for the UI: filter keys to
 * timestamps, durations to H:mm:ss, the two linked spinner lists of names and vehicles, and a
 * person's summary. Parsing is plain substring and split work on the answer string.
 */
package cz.quadelia.smirovadlo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ResultUtility {

    // klic filtru ("dnes_00", "vcera_00", "nyni", "dnes_24") na cas "yyyy-MM-dd HH:mm:ss"
    public static String TextToTime(String text) {
        Calendar cal = Calendar.getInstance();
        // Only the yesterday key moves the calendar a day back. Dates are formatted in the
        // device's default time zone.
        if (text.equals("vcera_00")) cal.add(Calendar.DAY_OF_MONTH, -1);
        String datum = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
        switch (text) {
            case "vcera_00":
            case "dnes_00":
                return datum + " 00:00:00";
            case "dnes_24":
                return datum + " 23:59:59";
            case "nyni":
            // An unknown key falls through to the current time, the same as "nyni".
            default:
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime());
        }
    }

    // doba v ms jako text "H:mm:ss"
    public static String parseTimeToString(long millis) {
        long seconds = millis / 1000;
        // 3 723 000 ms, for example, gives 3723 s and "1:02:03". Leftover milliseconds are
        // dropped, and hours do not wrap, so 25 hours shows as 25:00:00.
        return String.format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    // jmena z odpovedi "dvojice", ktera maji dany dopravni prostredek ("jakykoli" = vsechna)
    public static List<String> naplnSpinnerJmena(String vysledek, String vehicle) {
        return naplnSpinner(vysledek, "vsichni", vehicle, "jakykoli", 1, 0);
    }

    // dopravni prostredky z odpovedi "dvojice", ktere ma dane jmeno ("vsichni" = vsechny)
    public static List<String> naplnSpinnerVehicle(String vysledek, String jmeno) {
        return naplnSpinner(vysledek, "jakykoli", jmeno, "vsichni", 0, 1);
    }

    // radky <DV>jmeno;vehicle</DV>: prvni polozka, pak kazda hodnota sloupce vypis jednou
    private static List<String> naplnSpinner(String vysledek, String prvni, String filtr, String vse, int sloupecFiltru, int sloupecVypisu) {
        List<String> list = new ArrayList<>();
        list.add(prvni);
        // Pieces without </DV>, such as any text before the first row, are skipped. The list keeps
        // the order of first appearance and skips repeats.
        for (String radek : vysledek.split("<DV>")) {
            if (!radek.contains("</DV>")) continue;
            // Split limit 2 leaves any further semicolons inside the second field.
            String[] dvojice = radek.substring(0, radek.indexOf("</DV>")).split(";", 2);
            if ((filtr.equals(vse) || filtr.equals(dvojice[sloupecFiltru])) && !list.contains(dvojice[sloupecVypisu])) {
                list.add(dvojice[sloupecVypisu]);
            }
        }
        return list;
    }

    // souhrnne informace o osobe z odpovedi "monitor"
    public static String statistikyFromVysledek(String vysledek, String nick, String vehicle) {
        String hledej = "<NICK>" + nick + "</NICK><VEHICLE>" + vehicle + "</VEHICLE>";
        // The cut runs from this person's nick-and-vehicle match up to its </PERSON>, so tags of
        // other persons are not read. The pair must be present, or substring receives -1 and
        // throws.
        String osoba = vysledek.substring(vysledek.indexOf(hledej));
        osoba = osoba.substring(0, osoba.indexOf("</PERSON>"));
        return "Jméno:        " + hodnota(osoba, "NICK") + "\n" +
                "Prostředek: " + hodnota(osoba, "VEHICLE") + "\n" +
                "Datum:        " + hodnota(osoba, "DATE") + "\n" +
                "Čas:             " + hodnota(osoba, "TIME") + "\n" +
                "Latitude:     " + hodnota(osoba, "LAT") + "\n" +
                "Longitude: " + hodnota(osoba, "LON");
    }

    private static String hodnota(String text, String tag) {
        // The value starts after the opening tag, which is tag.length() + 2 characters long with
        // its angle brackets; for "LAT" that is 5 past the index of "<LAT>". The value ends at the
        // first closing tag.
        return text.substring(text.indexOf("<" + tag + ">") + tag.length() + 2, text.indexOf("</" + tag + ">"));
    }
}
