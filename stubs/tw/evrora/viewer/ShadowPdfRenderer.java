/*
 * Stand-in for the device's PDF renderer: a Robolectric shadow of android.graphics.pdf.PdfRenderer
 * and its Page, which can't run under Robolectric. The PDF work is handed to Apache PDFBox; only the
 * members that MainActivity calls are here.
 */
package tw.evrora.viewer;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  @RealObject private PdfRenderer self;
  private ParcelFileDescriptor input;
  private PDDocument document;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    // The stream is not closed: the descriptor stays open until close(), as the platform owns it.
    document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    this.input = input;
  }

  @Implementation
  protected int getPageCount() {
    return document.getNumberOfPages();
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    if (document == null) throw new IllegalStateException("Already closed");
    // Unlike the platform renderer, which throws IllegalStateException while another page is still
    // open, this stub never checks for an open page.
    if (index < 0 || index >= getPageCount()) throw new IllegalArgumentException("Invalid page index");
    return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
        ClassParameter.from(PdfRenderer.class, self),
        ClassParameter.from(int.class, index));
  }

  @Implementation
  protected void close() {
    try {
      document.close();
      document = null;
      input.close();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Implements(PdfRenderer.Page.class)
  public static class ShadowPage {
    private ShadowPdfRenderer renderer;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer owner, int index) {
      renderer = Shadow.extract(owner);
      this.index = index;
    }

    private PDRectangle size() {
      return renderer.document.getPage(index).getMediaBox();
    }

    @Implementation
    protected int getWidth() {
      return Math.round(size().getWidth());
    }

    @Implementation
    protected int getHeight() {
      return Math.round(size().getHeight());
    }

    @Implementation
    protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {
      // Page content is drawn through the matrix over the bitmap's pixels, which are kept.
      int width = destination.getWidth(), height = destination.getHeight();
      int[] pixels = new int[width * height];
      destination.getPixels(pixels, 0, width, 0, 0, width, height);
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      image.setRGB(0, 0, width, height, pixels, 0, width);
      float[] m = new float[9];
      transform.getValues(m);
      Graphics2D graphics = image.createGraphics();
      graphics.transform(new AffineTransform(m[Matrix.MSCALE_X], m[Matrix.MSKEW_Y], m[Matrix.MSKEW_X],
          m[Matrix.MSCALE_Y], m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]));
      try {
        new PDFRenderer(renderer.document).renderPageToGraphics(index, graphics);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      graphics.dispose();
      image.getRGB(0, 0, width, height, pixels, 0, width);
      destination.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    @Implementation
    protected void close() {}
  }
}
