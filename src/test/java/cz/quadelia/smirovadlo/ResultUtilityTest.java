/*
 * Tests ResultUtility's static helpers without Android or a server. They cover filter keywords
 * turned into time strings, spinner lists built from a pairs answer, duration text, and the
 * summary of one person and vehicle taken from a monitor answer.
 */
package cz.quadelia.smirovadlo;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;

public class ResultUtilityTest {

    /**
     * Four name;vehicle lines: two people and three vehicles, with both people using the vehicle
     * auto.
     */
    static final String DVOJICE = "<SMIROVADLO>\n<DV>bob;pesky</DV>\n<DV>alice;kolo</DV>\n<DV>alice;auto</DV>\n<DV>bob;auto</DV>\n</SMIROVADLO>\n";

    @Test
    public void filterKeysGiveTheirTimes() throws Exception {
        // Expected dates come from this calendar, so the assertions assume midnight is not crossed
        // before the calls run.
        Calendar cal = Calendar.getInstance();
        String dnes = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
        cal.add(Calendar.DAY_OF_MONTH, -1);
        String vcera = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
        assertEquals(dnes + " 00:00:00", ResultUtility.TextToTime("dnes_00"));
        assertEquals(vcera + " 00:00:00", ResultUtility.TextToTime("vcera_00"));
        assertEquals(dnes + " 23:59:59", ResultUtility.TextToTime("dnes_24"));
        long nyni = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(ResultUtility.TextToTime("nyni")).getTime();
        // "nyni" is the current time to the second, hence the two-second tolerance.
        assertTrue(Math.abs(System.currentTimeMillis() - nyni) < 2000);
    }

    @Test
    public void spinnersListEachMatchingValueOnceAfterTheAnyEntry() {
        // The "any" entry comes first and each value appears once, in order of first appearance.
        // For vehicle auto the names follow the order of the auto lines.
        assertEquals(Arrays.asList("vsichni", "bob", "alice"), ResultUtility.naplnSpinnerJmena(DVOJICE, "jakykoli"));
        assertEquals(Arrays.asList("vsichni", "alice", "bob"), ResultUtility.naplnSpinnerJmena(DVOJICE, "auto"));
        assertEquals(Arrays.asList("jakykoli", "pesky", "kolo", "auto"), ResultUtility.naplnSpinnerVehicle(DVOJICE, "vsichni"));
        assertEquals(Arrays.asList("jakykoli", "kolo", "auto"), ResultUtility.naplnSpinnerVehicle(DVOJICE, "alice"));
        // An empty answer still yields the "any" entry.
        assertEquals(Arrays.asList("vsichni"), ResultUtility.naplnSpinnerJmena("", "jakykoli"));
    }

    @Test
    public void durationIsHoursMinutesSeconds() {
        // 59999 ms is truncated to 59 s, not rounded. Hours don't wrap at 24: 26 h and 65 s give
        // 26:01:05.
        assertEquals("0:00:59", ResultUtility.parseTimeToString(59999));
        assertEquals("26:01:05", ResultUtility.parseTimeToString((26 * 3600 + 65) * 1000L));
    }

    @Test
    public void summaryIsOfTheChosenPersonAndVehicle() {
        String monitor = "<SMIROVADLO>\n"
                + "<PERSON><NICK>alice</NICK><VEHICLE>kolo</VEHICLE><DATE>2026-12-01</DATE><TIME>10:00:00</TIME><LAT>50.1</LAT><LON>14.1</LON></PERSON>\n"
                + "<PERSON><NICK>alice</NICK><VEHICLE>auto</VEHICLE><DATE>2026-12-02</DATE><TIME>11:00:00</TIME><LAT>50.2</LAT><LON>14.2</LON></PERSON>\n"
                + "</SMIROVADLO>\n";
        // Only the entry matching both name and vehicle is summarised; the other vehicle's date
        // and position must not appear.
        String summary = ResultUtility.statistikyFromVysledek(monitor, "alice", "auto");
        assertTrue(summary, summary.contains("auto") && summary.contains("2026-12-02") && summary.contains("11:00:00") && summary.contains("50.2"));
        assertFalse(summary, summary.contains("kolo") || summary.contains("50.1"));
    }
}
