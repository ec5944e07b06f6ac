/*
 * Drives the served, non-served and attempt detail forms end to end against the test server. Each
 * screen is built from an intent made by extras, which logs in and packs the work order, person,
 * service type, date of service and save result as JSON. Tests wait for spinners to load, fill
 * them, add photos to the gallery strip and press save. They then check what the server recorded
 * in demographics, the action in the result intent and the images queued in the local database as
 * READY. Other tests cover recreation, stale-token login on all three screens, and the Upgrade
 * Required and Network Error paths that end with exitout.
 */
package com.cyvorio.mobileserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.cyvorio.mobileserver.data.MBPersonToServe;
import com.cyvorio.mobileserver.data.MBSaveResult;
import com.cyvorio.mobileserver.data.MBServiceDatabase;
import com.cyvorio.mobileserver.data.MBServiceImageRecord;
import com.cyvorio.mobileserver.data.MBServiceType;
import com.cyvorio.mobileserver.services.MBHorizontalImageLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

public class DetailFormsTest extends AppTestBase {

    /**
     * Every call logs in again, so the token extra is fresh unless the caller replaces it with
     * putExtra; a null type or results is sent as the JSON text null.
     */
    private Intent extras(Class<?> screen, int personId, MBServiceType type, MBSaveResult results) throws Exception {
        MBPersonToServe person = new MBPersonToServe();
        person.setPersonToServeId(personId);
        person.setPersonToServe("John Doe");
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("token", logIn("server1", 1))
                .putExtra("work_order", JobDetailTest.workOrder101())
                .putExtra("person_to_serve", JobDetailTest.GSON.toJson(person))
                .putExtra("service_type", JobDetailTest.GSON.toJson(type))
                .putExtra("DOS", JobDetailTest.GSON.toJson(new Date()))
                .putExtra("results", JobDetailTest.GSON.toJson(results));
    }

    /**
     * The attribute is what separates the forms' cases, as the ABODE test shows by getting the
     * abode date field that PERSONAL hides.
     */
    private static MBServiceType type(int id, String name, String attribute) {
        MBServiceType type = new MBServiceType();
        type.setServiceId(id);
        type.setServiceType(name);
        type.setAttribute(attribute);
        return type;
    }

    /**
     * Writes a real 200x200 JPEG to a temp file, so any path handed to the gallery or the upload
     * queue points at a readable image.
     */
    private static File jpeg() throws Exception {
        File file = File.createTempFile("mb_ps_", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(200, 200, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out);
        }
        return file;
    }

    /**
     * Checks that each word is the exact text of some view, because findViewsWithText also matches
     * longer texts that contain the word, such as Photo inside Pick photo.
     */
    private static void assertImageButtonWords(android.app.Activity activity) {
        for (String word : new String[] {"Photo", "Video", "Pick photo", "Pick video"}) {
            java.util.ArrayList<View> shown = new java.util.ArrayList<>();
            activity.getWindow().getDecorView().findViewsWithText(shown, word, View.FIND_VIEWS_WITH_TEXT);
            assertTrue(word, shown.stream().anyMatch(v -> word.equals(((android.widget.TextView) v).getText().toString())));
        }
    }

    @Test
    public void servedFormSavesChoicesAndQueuesTheCapturedPhoto() throws Exception {
        // setup runs the activity through create, start and resume, so its server requests start
        // before the first line below.
        ServedDetailsActivity activity = Robolectric.buildActivity(ServedDetailsActivity.class,
                extras(ServedDetailsActivity.class, 11, type(1, "Personal Service", "PERSONAL"), null)).setup().get();
        Spinner sex = activity.findViewById(R.id.ddlSex);
        Spinner age = activity.findViewById(R.id.ddlAge);
        // The spinners fill from the server after setup, so their counts are awaited; the sex
        // list's first entry is blank, so nothing is chosen by default.
        waitFor(() -> sex.getAdapter().getCount() == 3 && age.getAdapter().getCount() == 4);
        assertEquals("", sex.getAdapter().getItem(0).toString());
        assertEquals("John Doe", ((EditText) activity.findViewById(R.id.txtPersonServed)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.dateAbode).getVisibility());
        assertImageButtonWords(activity);
        // Sex position 2 is saved as SexId 2 and age position 1 as "18-29", as checked after save.
        sex.setSelection(2);
        age.setSelection(1);

        // the camera: a FileProvider URI under the app's authority, then the photo joins the strip
        ResolveInfo camera = new ResolveInfo();
        // Registering an activity for ACTION_IMAGE_CAPTURE gives the capture intent something to
        // resolve to, so the take-picture button starts it.
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        // Sets external storage to the parent of the public Pictures folder, so both resolve under
        // one root while the capture runs.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(
                android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        activity.findViewById(R.id.btn_take_picture).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        android.net.Uri uri = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.cyvorio.mobileserver.fileprovider", uri.getAuthority());
        MBHorizontalImageLayout gallery = activity.findViewById(R.id.mygallery);
        File photo = jpeg();
        // RESULT_OK for the capture puts exactly one entry in the gallery, but nothing wrote a
        // file at its URI, so the entry is swapped for the real JPEG's path before saving.
        shadowOf(activity).receiveResult(capture, android.app.Activity.RESULT_OK, null);
        assertEquals(1, gallery.itemList.size());
        gallery.itemList.set(0, photo.getPath());

        activity.findViewById(R.id.btn_save).performClick();
        // Save posts to the server and then finishes the screen, so once isFinishing is true the
        // demographics record exists.
        waitFor(activity::isFinishing);
        JsonObject saved = server.demographics.get(0);
        assertEquals(2, saved.get("SexId").getAsInt());
        assertEquals("18-29", saved.get("Age").getAsString());
        assertEquals("ok", shadowOf(activity).getResultIntent().getStringExtra("action"));
        // The photo is not uploaded during save: it is queued locally as READY, and the upload
        // service is started to send it.
        List<MBServiceImageRecord> queued = new MBServiceDatabase(activity).getImagesToUpload("READY");
        assertEquals(photo.getPath(), queued.get(0).getPath());
        assertEquals("com.cyvorio.mobileserver.services.MBServiceImageUpload",
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void abodeShowsItsDateAndARefusedSaveStays() throws Exception {
        // Person 999 is refused by the server, so save shows the failure toast and the screen
        // stays open.
        ServedDetailsActivity activity = Robolectric.buildActivity(ServedDetailsActivity.class,
                extras(ServedDetailsActivity.class, 999, type(2, "Abode Service", "ABODE"), null)).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dateAbode).getVisibility());
        activity.findViewById(R.id.btn_save).performClick();
        waitFor(() -> "Save Failed.  Try Again.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void attemptFormAddsStandardTextAndFilesUnderTheAttempt() throws Exception {
        // The attempt is seeded on the server under id 77 and passed in as the save result's
        // unique id, so the form files its demographics and images under that attempt.
        String token = logIn("server1", 1);
        JsonObject attempt = new JsonObject();
        attempt.addProperty("WorkOrderId", 101);
        attempt.addProperty("PersonToServeId", 11);
        server.attempts.put(77, attempt);
        MBSaveResult results = new MBSaveResult();
        results.setUniqueId(77);
        AttemptDetailsActivity activity = Robolectric.buildActivity(AttemptDetailsActivity.class,
                extras(AttemptDetailsActivity.class, 11, null, results).putExtra("token", token)).setup().get();
        assertImageButtonWords(activity);
        View stdText = activity.findViewById(R.id.btn_include_std_text);
        // The standard-text button stays disabled until its list loads, so it is awaited before
        // clicking.
        waitFor(stdText::isEnabled);
        stdText.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        android.widget.ListView choices = dialog.getListView();
        // Checking the first choice and pressing OK appends its text and a trailing space to the
        // comments.
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("No answer at the door. ", ((EditText) activity.findViewById(R.id.txtComments)).getText().toString());
        ((MBHorizontalImageLayout) activity.findViewById(R.id.mygallery)).add(jpeg().getPath(), null);

        activity.findViewById(R.id.btn_save).performClick();
        waitFor(activity::isFinishing);
        // Both the saved demographics and the queued image carry attempt id 77, so everything
        // saved from this form hangs off the seeded attempt.
        assertEquals(77, server.demographics.get(0).get("AttemptId").getAsInt());
        assertEquals(Integer.valueOf(77), new MBServiceDatabase(activity).getImagesToUpload("READY").get(0).getAttemptid());
    }

    @Test
    public void nonServedFormSavesThePremise() throws Exception {
        NonServedDetailsActivity activity = Robolectric.buildActivity(NonServedDetailsActivity.class,
                extras(NonServedDetailsActivity.class, 11, type(9, "Non-Service", "NONSERVE"), null)).setup().get();
        assertImageButtonWords(activity);
        Spinner premise = activity.findViewById(R.id.ddlPremise);
        // Premise position 3 is saved as PremiseTypeId 3, so the list's positions match the ids.
        waitFor(() -> premise.getAdapter().getCount() == 4);
        premise.setSelection(3);
        activity.findViewById(R.id.btn_save).performClick();
        waitFor(activity::isFinishing);
        assertEquals(3, server.demographics.get(0).get("PremiseTypeId").getAsInt());
        assertEquals("NONSERVE", server.demographics.get(0).get("Action").getAsString());
    }

    @Test
    public void dateAndTimeButtonsChangeTheDateOfService() throws Exception {
        AttemptDetailsActivity activity = Robolectric.buildActivity(AttemptDetailsActivity.class,
                extras(AttemptDetailsActivity.class, 11, null, new MBSaveResult())).setup().get();
        // Each picker is opened by its button, set directly and confirmed with click, which idles
        // so the button's label is updated before it is read.
        activity.findViewById(R.id.btn_setServeDate).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        date.updateDate(2026, 0, 5);
        click(date, AlertDialog.BUTTON_POSITIVE);
        // The month argument to updateDate is zero-based, so 0 shows as 01 in the month/day/year
        // label.
        assertEquals("01/05/2026", ((android.widget.Button) activity.findViewById(R.id.btn_setServeDate)).getText().toString());
        activity.findViewById(R.id.btn_setServeTime).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.TimePickerDialog time = (android.app.TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        time.updateTime(14, 5);
        click(time, AlertDialog.BUTTON_POSITIVE);
        // 14:05 shows in 12-hour form as 02:05 PM, and setting the time must leave the date label
        // as it was.
        assertEquals("02:05 PM", ((android.widget.Button) activity.findViewById(R.id.btn_setServeTime)).getText().toString());
        assertEquals("01/05/2026", ((android.widget.Button) activity.findViewById(R.id.btn_setServeDate)).getText().toString());
    }

    @Test
    public void galleryAndChoicesSurviveRecreation() throws Exception {
        // The controller is kept so that the same activity can be recreated from its saved state.
        org.robolectric.android.controller.ActivityController<ServedDetailsActivity> controller = Robolectric.buildActivity(
                ServedDetailsActivity.class, extras(ServedDetailsActivity.class, 11, type(1, "Personal Service", "PERSONAL"), null)).setup();
        Spinner sex = controller.get().findViewById(R.id.ddlSex);
        waitFor(() -> sex.getAdapter().getCount() == 3);
        sex.setSelection(2);
        String photo = jpeg().getPath();
        ((MBHorizontalImageLayout) controller.get().findViewById(R.id.mygallery)).add(photo);
        // After recreation the gallery paths must come back at once, but the sex choice only after
        // its list reloads, so the selection is awaited together with the count.
        controller.recreate();
        ServedDetailsActivity again = controller.get();
        assertEquals(java.util.Collections.singletonList(photo), ((MBHorizontalImageLayout) again.findViewById(R.id.mygallery)).itemList);
        Spinner sexAgain = again.findViewById(R.id.ddlSex);
        waitFor(() -> sexAgain.getAdapter().getCount() == 3 && sexAgain.getSelectedItemPosition() == 2);
    }

    @Test
    public void staleTokenLoginReloadsTheEmptyLists() throws Exception {
        // All three screens start with a stale token, so each one raises its own login dialog.
        android.app.Activity[] screens = {
                Robolectric.buildActivity(NonServedDetailsActivity.class,
                        extras(NonServedDetailsActivity.class, 11, null, null).putExtra("token", "stale")).setup().get(),
                Robolectric.buildActivity(ServedDetailsActivity.class, extras(ServedDetailsActivity.class, 11,
                        type(1, "Personal Service", "PERSONAL"), null).putExtra("token", "stale")).setup().get(),
                Robolectric.buildActivity(AttemptDetailsActivity.class,
                        extras(AttemptDetailsActivity.class, 11, null, new MBSaveResult()).putExtra("token", "stale")).setup().get()};
        // Matches a dialog's base context to the screen, because three login dialogs can be
        // showing at once and loginDialog would return only the newest of them.
        java.util.function.Function<android.app.Activity, android.app.Dialog> loginOf = screen -> ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && ((android.content.ContextWrapper) d.getContext()).getBaseContext() == screen
                        && d.findViewById(R.id.txtUserName) != null)
                .reduce((older, newer) -> newer).orElse(null);
        // Logs in on each screen in turn; each login should reload the lists that failed with the
        // stale token.
        for (android.app.Activity screen : screens) {
            waitFor(() -> loginOf.apply(screen) != null);
            typeLogin(loginOf.apply(screen), "server1", "secret");
        }
        Spinner premise = screens[0].findViewById(R.id.ddlPremise);
        Spinner sex = screens[1].findViewById(R.id.ddlSex);
        // Success means every list is loaded and the standard-text buttons are enabled on both the
        // non-served and the attempt screens.
        waitFor(() -> premise.getAdapter().getCount() == 4 && screens[0].findViewById(R.id.btn_include_std_text).isEnabled()
                && sex.getAdapter().getCount() == 3 && screens[2].findViewById(R.id.btn_include_std_text).isEnabled());
    }

    @Test
    public void upgradeRequiredAndNetworkErrorLeaveWithExitout() throws Exception {
        Intent intent = extras(NonServedDetailsActivity.class, 11, null, null);
        // With the minimum at 31 the screen's first load answers Upgrade Required, and that
        // dialog's positive button leaves with exitout.
        server.minAppVersion = 31;
        NonServedDetailsActivity upgrade = Robolectric.buildActivity(NonServedDetailsActivity.class, intent).setup().get();
        waitFor(() -> dialogTitled("Upgrade Required") != null);
        click(dialogTitled("Upgrade Required"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("exitout", shadowOf(upgrade).getResultIntent().getStringExtra("action"));

        server.minAppVersion = 30;
        // With the minimum back to 30 and the server stopped, the next screen's first load fails
        // with Network Error instead.
        server.stop();
        NonServedDetailsActivity offline = Robolectric.buildActivity(NonServedDetailsActivity.class, intent).setup().get();
        waitFor(() -> dialogTitled("Network Error") != null);
        // The server is back before the positive button is pressed, so that retry loads the
        // premise list.
        server.restart();
        click(dialogTitled("Network Error"), AlertDialog.BUTTON_POSITIVE);
        Spinner premise = offline.findViewById(R.id.ddlPremise);
        waitFor(() -> premise.getAdapter().getCount() == 4);
        // Stopped again so that save fails; the negative button on the second Network Error ends
        // the screen with exitout.
        server.stop();
        offline.findViewById(R.id.btn_save).performClick();
        waitFor(() -> dialogTitled("Network Error") != null);
        click(dialogTitled("Network Error"), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(offline.isFinishing());
        assertEquals("exitout", shadowOf(offline).getResultIntent().getStringExtra("action"));
        server.restart();
    }
}
