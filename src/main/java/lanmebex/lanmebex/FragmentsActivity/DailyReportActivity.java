package lanmebex.lanmebex.FragmentsActivity;

/**
 * Shows the back office's answer to a daily report search, as ReprintActivity does for a
 * reprint; the manifest gives it its own title.
 */
public class DailyReportActivity extends ReprintActivity {
}
