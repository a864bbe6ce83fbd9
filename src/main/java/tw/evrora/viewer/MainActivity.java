/*
 * Shows a PDF slide deck bundled in the app's assets full-screen, one page at a time, and switches
 * to a WebView presentation if the deck cannot be opened. onCreate copies the deck to the cache,
 * opens a PdfRenderer, builds a header, slide area and navigation bar, then restores the last
 * page. showPage clamps the index, updates the controls and saved page, and posts rendering to a
 * background HandlerThread; only the newest request's bitmap reaches the screen. SlideView adds
 * zoom, pan and swipe, while a popup menu filters pages by title or number through SlideAdapter
 * and SlideRow.
 */
package tw.evrora.viewer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity {
  /**
   * Name of the deck in the assets, reused as the file name of its copy in the cache directory.
   */
  private static final String DECK = "ePPT.pdf";
  private static final int BLUE = 0xFF173B5A;

  /**
   * After onCreate, the renderer is used only from runnables posted to worker, including its
   * close, so rendering and closing run one after another on a single thread.
   */
  private PdfRenderer renderer;
  private HandlerThread renderingThread;
  private Handler worker;
  private SlideView slide;
  private PopupWindow slideMenu;
  private Button previous, next, pageButton;
  private WebView web;
  /**
   * page is the zero-based current slide; request grows by one per showPage call so that a
   * finished render can tell whether it is still the newest.
   */
  private int page, count, request;
  /**
   * loadSlideTitles pads this to exactly count entries, so SlideAdapter and SlideRow can index it
   * by any page.
   */
  private final List<String> slideTitles = new ArrayList<>();

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

    // Any failure here shows the web presentation and returns before the thread and views exist,
    // leaving worker, slide and the buttons null; onDestroy's null checks depend on this.
    try {
      renderer = openDeck();
    } catch (IOException | RuntimeException ignored) {
      showLegacyPresentation();
      return;
    }

    // count must be set before loadSlideTitles, which reads and pads up to it.
    count = renderer.getPageCount();
    loadSlideTitles();
    renderingThread = new HandlerThread("ePPT PDF renderer");
    renderingThread.start();
    // The handler runs posted runnables in order on the rendering thread's looper, off the UI
    // thread.
    worker = new Handler(renderingThread.getLooper());

    LinearLayout screen = new LinearLayout(this);
    screen.setOrientation(LinearLayout.VERTICAL);
    screen.setBackgroundColor(BLUE);

    LinearLayout header = new LinearLayout(this);
    header.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    Button slides = button("投影片 ▾", this::showSlideMenu);
    slides.setContentDescription("選擇投影片");
    slides.setPadding(dp(18), 0, dp(18), 0);
    header.addView(slides, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(48)));
    screen.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    slide = new SlideView();
    // Zero height with weight 1 lets the slide fill all space between header and controls.
    screen.addView(slide, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

    LinearLayout controls = new LinearLayout(this);
    controls.setGravity(Gravity.CENTER);
    previous = button("上一張", view -> showPage(page - 1));
    next = button("下一張", view -> showPage(page + 1));
    pageButton = button("", view -> choosePage());
    for (Button control : new Button[] {previous, pageButton, next}) {
      controls.addView(control, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    }
    screen.addView(controls, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    setContentView(screen);

    // Saved instance state takes precedence; a fresh launch resumes from the page stored in
    // preferences, and showPage clamps either value.
    int first = saved == null ? getPreferences(MODE_PRIVATE).getInt("page", 0) : saved.getInt("page", 0);
    showPage(first);
  }

  /**
   * PdfRenderer takes a file descriptor rather than a stream, so the asset is first copied into
   * the cache file, overwriting it on every launch.
   */
  private PdfRenderer openDeck() throws IOException {
    File deck = new File(getCacheDir(), DECK);
    try (InputStream in = getAssets().open(DECK); FileOutputStream out = new FileOutputStream(deck)) {
      byte[] buffer = new byte[65536];
      int read;
      while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
    }
    ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(deck, ParcelFileDescriptor.MODE_READ_ONLY);
    // On success the renderer owns the descriptor; on failure nothing else does, so it is closed
    // here before rethrowing.
    try {
      return new PdfRenderer(descriptor);
    } catch (IOException | RuntimeException e) {
      descriptor.close();
      throw e;
    }
  }

  private Button button(String text, View.OnClickListener action) {
    Button control = new Button(this);
    control.setText(text);
    control.setTextColor(Color.WHITE);
    control.setBackgroundColor(BLUE);
    control.setMinHeight(dp(48));
    control.setOnClickListener(action);
    return control;
  }

  private void showPage(int requested) {
    // Clamps into range: with count 10, a request of 12 gives 9 and -1 gives 0.
    page = Math.max(0, Math.min(requested, count - 1));
    previous.setEnabled(page > 0);
    next.setEnabled(page + 1 < count);
    pageButton.setText((page + 1) + " / " + count);
    pageButton.setContentDescription("跳至投影片，目前第 " + (page + 1) + " 張，共 " + count + " 張");
    // Persisted on every page change so the next fresh launch reopens here.
    getPreferences(MODE_PRIVATE).edit().putInt("page", page).apply();

    // A copy is captured because page may change again before the runnable runs.
    int target = page;
    // Only the most recent request may update the slide.
    int ticket = ++request;
    // Drops renders still queued; one already running finishes, but the ticket check discards its
    // result.
    worker.removeCallbacksAndMessages(null);
    worker.post(() -> {
      Bitmap bitmap;
      try (PdfRenderer.Page pdfPage = renderer.openPage(target)) {
        int width = 1800;
        // Width is fixed and height keeps the page's aspect: a 612 by 792 page gives 1800 * 792 /
        // 612 = 2329.4, rounded to 2329.
        int height = Math.round(width * (float) pdfPage.getHeight() / pdfPage.getWidth());
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The new bitmap is transparent, so it is filled white first to give the page a paper
        // background.
        bitmap.eraseColor(Color.WHITE);
        Matrix matrix = new Matrix();
        // Maps page units to bitmap pixels, about 2.94 in each direction for the page above.
        matrix.setScale((float) width / pdfPage.getWidth(), (float) height / pdfPage.getHeight());
        pdfPage.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
      } catch (RuntimeException e) {
        // The error toast appears only if this is still the newest request and the activity is
        // alive.
        runOnUiThread(() -> { if (ticket == request && !isDestroyed()) Toast.makeText(this, "無法顯示此投影片", Toast.LENGTH_SHORT).show(); });
        return;
      }
      runOnUiThread(() -> {
        // A stale bitmap is recycled at once; replace recycles the one it supersedes.
        if (ticket == request && !isDestroyed()) slide.replace(bitmap, target);
        else bitmap.recycle();
      });
    });
  }

  private int dp(int value) {
    // Converts dp to pixels, so 48 at density 2.0 becomes 96.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Reads one title per line in page order, stops after count lines, and leaves blanks for pages
   * without a line.
   */
  private void loadSlideTitles() {
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(getAssets().open("slide-titles.txt"), StandardCharsets.UTF_8))) {
      String title;
      while (slideTitles.size() < count && (title = reader.readLine()) != null) slideTitles.add(title);
    } catch (IOException ignored) {
      // Titles are optional; missing ones are left blank below.
    }
    while (slideTitles.size() < count) slideTitles.add("");
  }

  private void showSlideMenu(View anchor) {
    // Tapping the header button while the menu is open closes it instead.
    if (slideMenu != null && slideMenu.isShowing()) {
      slideMenu.dismiss();
      return;
    }
    LinearLayout menu = new LinearLayout(this);
    menu.setOrientation(LinearLayout.VERTICAL);
    menu.setBackgroundColor(Color.WHITE);
    EditText search = new EditText(this);
    search.setSingleLine(true);
    search.setHint("搜尋標題或頁碼");
    search.setTextColor(BLUE);
    search.setTextSize(16);
    search.setPadding(dp(14), 0, dp(14), 0);
    menu.addView(search, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
    ListView pages = new ListView(this);
    pages.setDividerHeight(dp(1));
    // Each opening builds a fresh adapter, which starts unfiltered with every page.
    SlideAdapter options = new SlideAdapter();
    pages.setAdapter(options);
    menu.addView(pages, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    pages.setOnItemClickListener((parent, row, position, id) -> {
      // The row position is mapped through the adapter's matches, since filtering makes position
      // and page index differ.
      int selected = options.getItem(position);
      slideMenu.dismiss();
      showPage(selected);
    });
    search.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        options.filter(s.toString());
        // An empty list has no row 0 to select.
        if (!options.isEmpty()) pages.setSelection(0);
      }

      @Override
      public void afterTextChanged(Editable text) {}
    });
    View screen = getWindow().getDecorView();
    int width = Math.min(dp(370), screen.getWidth());
    // Keeps the popup within the screen, leaving room for the anchor button plus a 12 dp margin.
    int height = Math.min(dp(510), screen.getHeight() - anchor.getHeight() - dp(12));
    // Focusable so the search field can take keyboard input and outside touches can close the
    // popup.
    slideMenu = new PopupWindow(menu, width, height, true);
    slideMenu.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    slideMenu.setElevation(dp(8));
    slideMenu.setOutsideTouchable(true);
    slideMenu.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
    slideMenu.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    // Keep the keyboard closed until the search field is touched.
    menu.setFocusableInTouchMode(true);
    menu.requestFocus();
    slideMenu.showAsDropDown(anchor, 0, 0, Gravity.END);
    // Scrolls so the row before the current slide sits at the top, keeping the current one visible
    // with context; on page 0 this is row 0.
    pages.setSelection(Math.max(0, page - 1));
  }

  private void choosePage() {
    EditText input = new EditText(this);
    input.setInputType(InputType.TYPE_CLASS_NUMBER);
    input.setHint("1–" + count);
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle("跳至投影片")
        .setView(input)
        .setNegativeButton("取消", null)
        .setPositiveButton("前往", null)
        .create();
    // The positive button's listener is replaced once the dialog is shown, so invalid input sets
    // an error and the dialog stays open rather than closing.
    dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
      try {
        int requested = Integer.parseInt(input.getText().toString());
        // Out-of-range numbers go through the same error path as empty or non-numeric text.
        if (requested < 1 || requested > count) throw new NumberFormatException();
        showPage(requested - 1);
        dialog.dismiss();
      } catch (NumberFormatException e) {
        input.setError("請輸入 1 到 " + count + " 的數字");
      }
    }));
    dialog.show();
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void showLegacyPresentation() {
    // web is only set here, which is how onBackPressed knows to step through page history.
    web = new WebView(this);
    web.setWebViewClient(new WebViewClient());
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // File access is allowed so the bundled site can load its own files and scripts, while
    // universal access from file URLs stays off.
    settings.setAllowFileAccess(true);
    settings.setAllowContentAccess(true);
    settings.setAllowFileAccessFromFileURLs(true);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setBuiltInZoomControls(false);
    setContentView(web);
    web.loadUrl("file:///android_asset/site/ePPT/index.html");
  }

  @Override
  protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    state.putInt("page", page);
  }

  @Override
  public void onBackPressed() {
    // In the web presentation, back first walks the page history and only then leaves the
    // activity.
    if (web != null && web.canGoBack()) web.goBack();
    else super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    if (slideMenu != null) slideMenu.dismiss();
    // Queued renders are dropped, then close is posted behind any render already running;
    // quitSafely still lets that close run before the thread ends.
    if (worker != null) {
      worker.removeCallbacksAndMessages(null);
      worker.post(renderer::close);
      renderingThread.quitSafely();
    }
    if (slide != null) slide.release();
    super.onDestroy();
  }

  /**
   * Draws the current bitmap fitted to the view, multiplied by zoom in the range 1 to 4 and
   * shifted by the pan offset x, y.
   */
  private class SlideView extends View {
    private final GestureDetector gestures;
    private final ScaleGestureDetector pinch;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap bitmap;
    /**
     * x and y are pan offsets in view pixels from the centered position; downX and downY mark
     * where the gesture started for swipe detection.
     */
    private float zoom = 1, x, y, downX, downY;
    private boolean multiTouch;

    SlideView() {
      super(MainActivity.this);
      setBackgroundColor(0xFF102435);
      gestures = new GestureDetector(MainActivity.this, new GestureDetector.SimpleOnGestureListener() {
        // Returning true on down keeps the detector receiving the scroll and double-tap events
        // that follow.
        public boolean onDown(MotionEvent event) { return true; }
        public boolean onDoubleTap(MotionEvent event) {
          // Toggles between fitted and 2.5x; any zoom above 1, such as 3 after a pinch, returns to
          // fitted.
          zoom = zoom > 1 ? 1 : 2.5f;
          constrain();
          invalidate();
          return true;
        }
        public boolean onScroll(MotionEvent first, MotionEvent current, float dx, float dy) {
          // Panning works only when zoomed and not mid-pinch; subtracting the scroll distances
          // makes the slide follow the finger.
          if (zoom > 1 && !pinch.isInProgress()) {
            x -= dx;
            y -= dy;
            constrain();
            invalidate();
          }
          return true;
        }
      });
      pinch = new ScaleGestureDetector(MainActivity.this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        public boolean onScale(ScaleGestureDetector detector) {
          // Clamps the zoom: 3.5 times a factor of 1.2 gives 4.2, kept at 4.
          zoom = Math.max(1, Math.min(4, zoom * detector.getScaleFactor()));
          constrain();
          invalidate();
          return true;
        }
      });
    }

    /**
     * Each new page starts fitted and centered, with the previous bitmap recycled.
     */
    void replace(Bitmap next, int target) {
      release();
      bitmap = next;
      zoom = 1;
      x = y = 0;
      setContentDescription("第 " + (target + 1) + " 張投影片");
      invalidate();
    }

    void release() {
      if (bitmap != null) bitmap.recycle();
      bitmap = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
        downX = event.getX();
        downY = event.getY();
        multiTouch = false;
      }
      // Once a second finger appears, the whole gesture is excluded from swipe paging.
      if (event.getPointerCount() > 1) multiTouch = true;
      pinch.onTouchEvent(event);
      gestures.onTouchEvent(event);
      // A horizontal swipe on an unzoomed slide turns the page.
      if (event.getActionMasked() == MotionEvent.ACTION_UP && !multiTouch && zoom == 1) {
        float horizontal = event.getX() - downX;
        float vertical = event.getY() - downY;
        // Needs 44 dp of horizontal travel, dominating vertical by 1.4 times: at density 2, a move
        // of -120 px across and 50 px down passes (120 > 88 and 120 > 70) and turns to the next
        // page.
        float threshold = getResources().getDisplayMetrics().density * 44;
        if (Math.abs(horizontal) > threshold && Math.abs(horizontal) > Math.abs(vertical) * 1.4f) {
          showPage(page + (horizontal < 0 ? 1 : -1));
        }
      }
      return true;
    }

    private float scale() {
      // Fit factor times zoom: a 1800 by 2329 bitmap in a 1080 by 1920 view fits at min(0.6,
      // 0.824) = 0.6, so zoom 2 gives 1.2; callers ensure bitmap is not null.
      return zoom * Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
    }

    private void constrain() {
      if (bitmap == null) return;
      // Limits are half the overflow: at scale 1.2 the width is 2160, so x stays within ±540 and
      // no edge moves inside the view; a slide smaller than the view gets 0 and stays centered.
      float limitX = Math.max(0, (bitmap.getWidth() * scale() - getWidth()) / 2);
      float limitY = Math.max(0, (bitmap.getHeight() * scale() - getHeight()) / 2);
      x = Math.max(-limitX, Math.min(limitX, x));
      y = Math.max(-limitY, Math.min(limitY, y));
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      if (bitmap == null) return;
      float scale = scale();
      float left = (getWidth() - bitmap.getWidth() * scale) / 2 + x;
      float top = (getHeight() - bitmap.getHeight() * scale) / 2 + y;
      canvas.save();
      canvas.translate(left, top);
      canvas.scale(scale, scale);
      canvas.drawBitmap(bitmap, 0, 0, paint);
      canvas.restore();
    }
  }

  private class SlideAdapter extends BaseAdapter {
    /**
     * Page indices that pass the current filter, in ascending order.
     */
    private final List<Integer> matches = new ArrayList<>();

    SlideAdapter() {
      filter("");
    }

    // A query of digits only matches that page number; anything else matches titles.
    void filter(String query) {
      String term = query.trim().toLowerCase(Locale.ROOT);
      // The match is exact on the number's text, so 3 matches only page 3, not 13, and 03 matches
      // nothing; an empty term is contained in every title, so all pages match.
      boolean pageNumber = term.matches("[0-9]+");
      matches.clear();
      for (int i = 0; i < count; i++) {
        String title = slideTitles.get(i).toLowerCase(Locale.ROOT);
        if (pageNumber ? term.equals(Integer.toString(i + 1)) : title.contains(term)) matches.add(i);
      }
      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      return matches.size();
    }

    @Override
    public Integer getItem(int position) {
      return matches.get(position);
    }

    @Override
    public long getItemId(int position) {
      // The page index doubles as the row id.
      return getItem(position);
    }

    @Override
    public View getView(int position, View oldRow, ViewGroup parent) {
      // Reuses a recycled row when possible, which is why bind resets every field.
      SlideRow row = oldRow instanceof SlideRow ? (SlideRow) oldRow : new SlideRow();
      row.bind(getItem(position));
      return row;
    }
  }

  private class SlideRow extends LinearLayout {
    private final ImageView thumbnail;
    private final TextView title;

    SlideRow() {
      super(MainActivity.this);
      setGravity(Gravity.CENTER_VERTICAL);
      setPadding(dp(10), dp(6), dp(12), dp(6));
      thumbnail = new ImageView(MainActivity.this);
      thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
      addView(thumbnail, new LinearLayout.LayoutParams(dp(80), dp(60)));
      title = new TextView(MainActivity.this);
      title.setTextSize(15);
      title.setTextColor(BLUE);
      title.setPadding(dp(10), 0, 0, 0);
      title.setMaxLines(2);
      title.setEllipsize(TextUtils.TruncateAt.END);
      addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    }

    void bind(int index) {
      String label = slideTitles.get(index);
      title.setText((index + 1) + "  " + (label.isEmpty() ? "投影片" : label));
      // The current slide's row gets a light blue background.
      setBackgroundColor(index == page ? 0xFFDEEFFF : Color.WHITE);
      // Clears the image left from the row's previous page before loading the new one.
      thumbnail.setImageDrawable(null);
      // Thumbnails are named by 1-based page number and decoded on the UI thread each time a row
      // is bound.
      try (InputStream image = getAssets().open("slide-thumbnails/" + (index + 1) + ".jpg")) {
        thumbnail.setImageBitmap(BitmapFactory.decodeStream(image));
      } catch (IOException ignored) {
        // Slides without a thumbnail show an empty image.
      }
    }
  }
}
