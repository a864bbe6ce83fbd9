/*
 * Drives MainActivity under Robolectric through its on-screen controls and checks the viewer's
 * behaviour: paging, the jump dialog, the filterable slide menu, swipes and zoom, the remembered
 * page, a WebView fallback and render failure. Each test begins with launch, which builds the
 * activity and calls render. Every action that can change the page is followed by render, which
 * idles the background loopers before the main one, so a slide drawn off the main thread is on
 * screen before the asserts run. Views are found by walking the decor view tree with find, and
 * private fields are read by reflection.
 */
package tw.evrora.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Replaced by every launch call, so after a relaunch both fields refer to the newest activity
   * only.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  /**
   * Starts the activity as a launcher tap would and shows its first render; a non-null bundle is
   * passed to setup so the activity is created from saved state.
   */
  private void launch(Bundle saved) {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    controller = Robolectric.buildActivity(MainActivity.class, launcher);
    if (saved == null) controller.setup();
    else controller.setup(saved);
    activity = controller.get();
    render();
  }

  /** Waits for the render thread, then shows its result on the main thread. */
  private static void render() {
    // Background loopers are idled first so the render work posts its result; idling the main
    // looper afterwards then shows that result. The reverse order would leave the old slide on
    // screen.
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
    }
    ShadowLooper.idleMainLooper();
  }

  /**
   * Depth-first, pre-order search that tests the root itself first and returns the first match, or
   * null if no view in the tree matches.
   */
  private static <T extends View> T find(View root, Class<T> type, Predicate<T> matches) {
    if (type.isInstance(root) && matches.test(type.cast(root))) return type.cast(root);
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        T found = find(((ViewGroup) root).getChildAt(i), type, matches);
        if (found != null) return found;
      }
    }
    return null;
  }

  /**
   * Matches any TextView whose text equals the label exactly, so the page label "1 / 4" can be
   * clicked through this helper as well.
   */
  private TextView button(String label) {
    return find(activity.getWindow().getDecorView(), TextView.class, view -> view.getText().toString().equals(label));
  }

  private String pageLabel() {
    // Relies on the page label being child 1 of the same parent as the previous-slide button;
    // reordering that row breaks every page assertion.
    return ((TextView) ((ViewGroup) button("上一張").getParent()).getChildAt(1)).getText().toString();
  }

  private void click(String label) {
    button(label).performClick();
    render();
  }

  private View slide() {
    // Matched by simple class name, so renaming that view class makes this return null.
    return find(activity.getWindow().getDecorView(), View.class, view -> view.getClass().getSimpleName().equals("SlideView"));
  }

  @Test
  public void startShowsFirstSlideOfDeck() {
    launch(null);
    assertEquals("1 / 4", pageLabel());
    assertFalse(button("上一張").isEnabled());
    assertTrue(button("下一張").isEnabled());
    assertEquals("第 1 張投影片", slide().getContentDescription());
    Bitmap shown = ReflectionHelpers.getField(slide(), "bitmap");
    assertEquals(1800, shown.getWidth());
    assertEquals(1013, shown.getHeight());
    // Slide 1's own background colour, drawn from the PDF over the white fill.
    int colour = shown.getPixel(900, 60);
    // A tolerance of 2 per channel absorbs small rounding differences in the rendered colour.
    assertEquals(31, Color.red(colour), 2);
    assertEquals(89, Color.green(colour), 2);
    assertEquals(168, Color.blue(colour), 2);
  }

  @Test
  public void pagingClampsAtBothEnds() {
    launch(null);
    // Four clicks from slide 1 is one more than needed to reach slide 4, so the last click checks
    // that paging stops at the end; the loop at 124 does the same at the start.
    for (int i = 0; i < 4; i++) click("下一張");
    assertEquals("4 / 4", pageLabel());
    assertEquals("第 4 張投影片", slide().getContentDescription());
    assertFalse(button("下一張").isEnabled());
    assertTrue(button("上一張").isEnabled());
    for (int i = 0; i < 4; i++) click("上一張");
    assertEquals("1 / 4", pageLabel());
    assertFalse(button("上一張").isEnabled());
  }

  @Test
  public void jumpDialogTakesOnlySlideNumbers() {
    launch(null);
    // Clicking the page label opens the jump dialog.
    click("1 / 4");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    EditText input = find(dialog.getWindow().getDecorView(), EditText.class, view -> true);
    // Empty, zero, past-the-end and non-numeric input each set the error and leave the dialog
    // open, so the positive button must not dismiss on bad input.
    for (String wrong : new String[] {"", "0", "5", "x"}) {
      input.setText(wrong);
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      assertEquals("請輸入 1 到 4 的數字", input.getError().toString());
      assertTrue(dialog.isShowing());
    }
    input.setText("3");
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    render();
    assertFalse(dialog.isShowing());
    assertEquals("3 / 4", pageLabel());
    assertEquals("第 3 張投影片", slide().getContentDescription());

    click("3 / 4");
    dialog = ShadowAlertDialog.getLatestAlertDialog();
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    // Cancelling changes no page, so only the main looper needs idling.
    ShadowLooper.idleMainLooper();
    assertFalse(dialog.isShowing());
    assertEquals("3 / 4", pageLabel());
  }

  private static String rowText(ListView rows, int position) {
    // getView with a null convertView builds a fresh row, and the row's first TextView holds the
    // slide number and title.
    return find(rows.getAdapter().getView(position, null, rows), TextView.class, view -> true).getText().toString();
  }

  @Test
  public void slideMenuFiltersAndGoesToTappedSlide() {
    launch(null);
    // Touch mode, as a finger uses the screen; an empty list then crashed setSelection(0).
    ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    click("下一張");
    click("投影片 ▾");
    PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    assertTrue(menu.isShowing());
    ListView rows = find(menu.getContentView(), ListView.class, view -> true);
    EditText search = find(menu.getContentView(), EditText.class, view -> true);
    assertEquals(4, rows.getCount());
    assertEquals("1  Introduction", rowText(rows, 0));
    // After one "next", row 1 is the current slide: it gets the highlight colour and a non-null
    // image.
    View current = rows.getAdapter().getView(1, null, rows);
    assertEquals(0xFFDEEFFF, ((ColorDrawable) current.getBackground()).getColor());
    assertTrue(find(current, ImageView.class, view -> true).getDrawable() != null);

    // Mixed case still matches "Agenda", so the filter ignores case and matches part of a title.
    search.setText("gENDa");
    assertEquals(1, rows.getCount());
    assertEquals("2  Agenda", rowText(rows, 0));
    search.setText("3");
    assertEquals("3  Results", rowText(rows, 0));
    // Neither an unpadded number nor a word in no title matches; the menu stays open and empty.
    for (String nothing : new String[] {"03", "slides"}) {
      ShadowLooper.idleMainLooper();
      search.setText(nothing);
      assertEquals(0, rows.getCount());
      assertTrue(menu.isShowing());
    }
    search.setText("sum");
    ShadowLooper.idleMainLooper();
    assertEquals(1, rows.getCount());
    // Position 0 of the filtered list is slide 4, so a tap must go to the filtered row's slide and
    // not to the row index.
    rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
    render();
    assertFalse(menu.isShowing());
    assertEquals("4 / 4", pageLabel());

    click("投影片 ▾");
    menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    assertTrue(menu.isShowing());
    // A second tap on the menu button closes the open menu.
    click("投影片 ▾");
    assertFalse(menu.isShowing());
  }

  /**
   * Sends a one-finger event at y = 100 with event time down + offset, then recycles it.
   */
  private void touch(long down, int offset, int action, float x) {
    MotionEvent event = MotionEvent.obtain(down, down + offset, action, x, 100, 0);
    slide().dispatchTouchEvent(event);
    event.recycle();
  }

  private void swipe(float from, float to) {
    long down = SystemClock.uptimeMillis();
    touch(down, 0, MotionEvent.ACTION_DOWN, from);
    touch(down, 50, MotionEvent.ACTION_MOVE, to);
    touch(down, 100, MotionEvent.ACTION_UP, to);
    render();
  }

  /**
   * Two taps 150 ms apart at the same spot; idling the main looper for a second then runs any
   * callbacks the taps delayed.
   */
  private void doubleTap() {
    long down = SystemClock.uptimeMillis();
    touch(down, 0, MotionEvent.ACTION_DOWN, 160);
    touch(down, 50, MotionEvent.ACTION_UP, 160);
    touch(down + 150, 0, MotionEvent.ACTION_DOWN, 160);
    touch(down + 150, 50, MotionEvent.ACTION_UP, 160);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  @Test
  public void swipesTurnPagesOnlyWhenUnzoomedAndSingleFinger() {
    launch(null);
    // A 200 px move to the left turns to the next slide, and the same move to the right turns
    // back.
    swipe(250, 50);
    assertEquals("2 / 4", pageLabel());
    swipe(50, 250);
    assertEquals("1 / 4", pageLabel());
    // Shorter than 44 dp.
    swipe(100, 60);
    assertEquals("1 / 4", pageLabel());

    // The first double tap zooms in, and a swipe then pans without turning the page; the second
    // double tap zooms out, so the same swipe turns the page again.
    doubleTap();
    swipe(250, 50);
    assertEquals("1 / 4", pageLabel());
    doubleTap();
    swipe(250, 50);
    assertEquals("2 / 4", pageLabel());

    // A second finger goes down and up during the drag. Although the first finger ends 200 px to
    // the left, the page stays at 2, so a gesture that ever had two fingers never turns the page.
    long down = SystemClock.uptimeMillis();
    touch(down, 0, MotionEvent.ACTION_DOWN, 250);
    MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
    fingers[1].id = 1;
    MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
    at[0].x = 250;
    at[1].x = 200;
    // The pointer index is shifted into the action's upper bits; the other arguments are two
    // pointers, no meta or button state, precision 1 and zero device, edge flags, source and
    // flags.
    slide().dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
    slide().dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
    touch(down, 60, MotionEvent.ACTION_UP, 50);
    render();
    assertEquals("2 / 4", pageLabel());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void zoomedSlidePansNoFurtherThanItsEdge() {
    launch(null);
    doubleTap();
    long down = SystemClock.uptimeMillis();
    // Dragging 290 px to the right would pull the zoomed slide's left edge well into the view if
    // panning were not clamped.
    touch(down, 0, MotionEvent.ACTION_DOWN, 10);
    touch(down, 50, MotionEvent.ACTION_MOVE, 300);
    touch(down, 100, MotionEvent.ACTION_UP, 300);
    Bitmap drawn = Bitmap.createBitmap(slide().getWidth(), slide().getHeight(), Bitmap.Config.ARGB_8888);
    slide().draw(new Canvas(drawn));
    // The slide's left edge stops at the view's, so its own colour shows there, not the backdrop.
    assertEquals(168, Color.blue(drawn.getPixel(1, drawn.getHeight() / 2)), 2);
  }

  @Test
  public void slideIsKeptAcrossRelaunchAndRecreation() {
    launch(null);
    click("下一張");
    // After a full teardown a fresh launch still opens slide 2, so the page is stored outside the
    // activity instance.
    controller.pause().stop().destroy();
    launch(null);
    assertEquals("2 / 4", pageLabel());

    click("下一張");
    Bundle state = new Bundle();
    controller.saveInstanceState(state);
    // Saved state wins over the stored preference, and a stored page past the end is clamped.
    activity.getPreferences(MainActivity.MODE_PRIVATE).edit().putInt("page", 12).commit();
    launch(null);
    assertEquals("4 / 4", pageLabel());
    launch(state);
    assertEquals("3 / 4", pageLabel());
  }

  @Test
  public void legacyPresentationWhereDeckCannotBeOpened() throws Exception {
    // A directory created under the deck's file name in the cache occupies that path, so the deck
    // can't be opened and the activity shows the bundled HTML page instead.
    assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "ePPT.pdf").mkdirs());
    launch(null);
    WebView web = find(activity.getWindow().getDecorView(), WebView.class, view -> true);
    String index = "file:///android_asset/site/ePPT/index.html";
    assertEquals(index, web.getUrl());
    // Throws if that asset is not packaged, so the URL check above can't pass against a missing
    // page.
    activity.getAssets().open("site/ePPT/index.html").close();
    // Following the page's link to slide 2, as the browser's history records it.
    shadowOf(web).pushEntryToHistory(index);
    shadowOf(web).pushEntryToHistory(index + "#slide-2");
    // Back first steps back through the WebView's history, and only the next back finishes the
    // activity.
    activity.onBackPressed();
    assertEquals(index, web.getUrl());
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void failedRenderShowsToastAndCloseClosesRenderer() throws Exception {
    launch(null);
    // A page count past the deck's end makes the last page fail to open.
    ReflectionHelpers.setField(activity, "count", 5);
    // The fourth click reaches a fifth page that the document lacks; a toast appears and the view
    // keeps showing slide 4.
    for (int i = 0; i < 4; i++) click("下一張");
    assertEquals("無法顯示此投影片", ShadowToast.getTextOfLatestToast());
    assertEquals("第 4 張投影片", slide().getContentDescription());

    ShadowToast.reset();
    // The page turn is requested but not rendered before the teardown.
    button("上一張").performClick();
    PdfRenderer renderer = ReflectionHelpers.getField(activity, "renderer");
    HandlerThread rendering = ReflectionHelpers.getField(activity, "renderingThread");
    controller.pause().stop().destroy();
    // Waits up to ten seconds for the render thread to end after destroy, and then drains the main
    // looper.
    rendering.join(10000);
    ShadowLooper.idleMainLooper();
    // openPage throwing IllegalStateException shows that destroy closed the renderer, and the
    // missing toast shows that the page turn requested before the teardown reported no failure.
    assertThrows(IllegalStateException.class, () -> renderer.openPage(0));
    assertNull(ShadowToast.getLatestToast());
  }
}
