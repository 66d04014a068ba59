/*
 * Shows an SVG document in a Batik canvas that fills its component and tints the drawing with a
 * color. Loading parses the byte stream, records the root's numeric x, y, width and height, then
 * stretches the root to 100% so it scales with the component. When the tree build completes,
 * ColorFilterAppender adds a color-matrix filter built from the device color to the root and calls
 * initFinished. initFinished enables painting and then repaints or notifies update listeners.
 * Until then paintComponent draws nothing, and setMatrixColor only has an effect after the filter
 * exists.
 */
package com.renretec.aggregate.common.widget.runtime.util;

import com.renretec.aggregate.common.widget.component.WDevice;
import com.renretec.aggregate.common.widget.svg.SVGUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;

import javax.swing.SwingUtilities;

import org.apache.batik.bridge.UpdateManagerEvent;
import org.apache.batik.bridge.UpdateManagerListener;
import org.apache.batik.dom.AbstractDocument;
import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.dom.svg.SVGOMDefsElement;
import org.apache.batik.dom.svg.SVGOMFEColorMatrixElement;
import org.apache.batik.dom.svg.SVGOMFilterElement;
import org.apache.batik.parser.DefaultLengthHandler;
import org.apache.batik.parser.LengthParser;
import org.apache.batik.parser.ParseException;
import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.swing.gvt.GVTTreeRendererListener;
import org.apache.batik.swing.svg.GVTTreeBuilderAdapter;
import org.apache.batik.swing.svg.GVTTreeBuilderEvent;
import org.apache.batik.swing.svg.GVTTreeBuilderListener;
import org.apache.batik.swing.svg.SVGUserAgentAdapter;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JVectorDrawingCanvas extends JSVGCanvas {


    /**
     * Four rows of five values, one row each for red, green, blue and alpha, whose diagonal of
     * ones leaves every pixel unchanged; used when no color is given.
     */
    public static final String IDENTITY_COLOR_MATRIX = "1 0 0 0 0  0 1 0 0 0  0 0 1 0 0  0 0 0 1 0";
    /**
     * setMatrixColor finds the matrix by COLOR_MATRIX_ID, and the root's filter attribute refers
     * to FILTER_ID.
     */
    public final static String FILTER_ID = "filter-id";
    public final static String COLOR_MATRIX_ID = "color-matrix-id";

    /**
     * These stay null when the root's attributes are percentages or fail to parse.
     */
    private Float originalWidth;
    private Float originalHeight;
    private Float originalX;
    private Float originalY;

    /**
     * The filter region is the whole bounding box of the element it is applied to.
     */
    private static SVGOMFilterElement buildFilter(Document document, Color color) {
        SVGOMFilterElement filterElement = new SVGOMFilterElement(null, (AbstractDocument) document);

        filterElement.setAttribute("id", FILTER_ID);
        filterElement.setAttribute("filterUnits", "objectBoundingBox");
        filterElement.setAttribute("x", "0%");
        filterElement.setAttribute("y", "0%");
        filterElement.setAttribute("width", "100%");
        filterElement.setAttribute("height", "100%");

        addColorMatrixFilter(document, filterElement, color);

        return filterElement;
    }

    private static void addColorMatrixFilter(Document document, SVGOMFilterElement filterElement, Color color) {
        SVGOMFEColorMatrixElement colorMatrixElement = new SVGOMFEColorMatrixElement(null, (AbstractDocument) document);

        colorMatrixElement.setAttribute("id", COLOR_MATRIX_ID);
        colorMatrixElement.setAttribute("in", "SourceGraphic");
        colorMatrixElement.setAttribute("type", "matrix");
        colorMatrixElement.setAttribute("values", getColorMatrixValues(color));

        filterElement.appendChild(colorMatrixElement);
    }

    /**
     * Basically creates a matrix transformation, that uses weighted sum to get the color's single component value.
     */
    private static String getColorMatrixValues(Color color) {
        if (color == null) {
            return IDENTITY_COLOR_MATRIX;
        }

        String matrixString = "";

        // For an sRGB color this gives three components, which is what makes the matrix three
        // color rows plus the alpha row.
        float colorComponents[] = color.getColorComponents(null);
        for (Float eachColorComponent : colorComponents) {
            for (int i = 0; i < 3; i++) {
                // Each output channel becomes its component times the average of the input red,
                // green and blue; for pure red (1, 0, 0) the rows are 0.33333334 three times, then
                // zeros, giving a red-tinted grey image.
                matrixString += 1f / 3f * eachColorComponent + " ";
            }

            // Input alpha gets weight zero and the offset is zero for each color row.
            matrixString += "0 0 ";
        }
        // The alpha row copies source alpha through unchanged.
        matrixString += "0 0 0 1 0 ";

        return matrixString;
    }

    private static Element getOrCreateDefsElement(Document document, Element svgElement) {
        // getElementsByTagName searches all descendants, so a nested defs counts too; the assert
        // is checked only when assertions are enabled.
        NodeList defsElements = svgElement.getElementsByTagName("defs");

        assert defsElements.getLength() <= 1;

        return (Element) (defsElements.getLength() > 0 ? defsElements.item(0) : buildAndAddDefsElement(document, svgElement));
    }

    private static Node buildAndAddDefsElement(Document document, Element svgElement) {
        SVGOMDefsElement defsElement = new SVGOMDefsElement(null, (AbstractDocument) document);
        // Placing defs first keeps it ahead of the content; on an empty root, insertBefore with a
        // null reference appends it.
        return svgElement.insertBefore(defsElement, svgElement.getFirstChild());
    }

    /**
     * Gates painting until the filter has been added; it is set inside the runnable passed to
     * SVGUtils.updateSVG.
     */
    private boolean initFinished = false;

    public JVectorDrawingCanvas(final String uri, ByteArrayInputStream baos, GVTTreeRendererListener rendererListener, GVTTreeBuilderListener builderListener, UpdateManagerListener managerListener, WDevice device) throws IOException {
        // Events are enabled and text selection is disabled.
        super(new SVGUserAgentAdapter(), true, false);

        // Listeners are registered before the document is set, so they are in place for its first
        // tree build.
        addListeners(rendererListener, builderListener, managerListener);

        addGVTTreeBuilderListener(new ColorFilterAppender(device));

        prepareAndSetDocument(uri, baos);
        enableInteractors();

        setDoubleBufferedRendering(true);
        // Alpha zero makes the background fully transparent.
        setBackground(new Color(0, true));
    }

    @Override
    public void paintComponent(Graphics g) {
        // Before initialization nothing is painted, not even the background, so the unfiltered
        // image never shows.
        if (initFinished) {
            super.paintComponent(g);
        }
    }

    @Override
    public void dispose() {
        // Clearing the inherited listener lists stops the caller's listeners and the color
        // appender from getting events after disposal.
        gvtTreeBuilderListeners.clear();
        gvtTreeRendererListeners.clear();
        updateManagerListeners.clear();
        super.dispose();
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        Dimension preferredSize = getPreferredSize();

        // A zero size falls back to the preferred size, so setBounds(10, 10, 0, 0) with a
        // preferred size of 200x100 gives 200x100.
        int w = width == 0 ? preferredSize.width : width;
        int h = height == 0 ? preferredSize.height : height;

        super.setBounds(x, y, w, h);
    }

    public void initFinished() {
        SVGUtils.updateSVG(this, new Runnable() {
            @Override
            public void run() {
                initFinished = true;
                // With no update listeners, a repaint is queued on the Swing event thread.
                // Otherwise each listener gets updateCompleted with the current image and an empty
                // list of changed areas.
                if (updateManagerListeners.isEmpty()) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            repaint();
                        }
                    });
                } else {
                    for (Object listener : updateManagerListeners) {
                        ((UpdateManagerListener) listener).updateCompleted(new UpdateManagerEvent(getUpdateManager(), image, Collections.emptyList()));
                    }

                }
            }
        });
    }

    public void setMatrixColor(final Color color) {
        final Element matrix = svgDocument.getElementById(COLOR_MATRIX_ID);

        // When no filter was added, for example because the device was null, there is no matrix
        // and the call does nothing.
        if (matrix != null) {
            SVGUtils.updateSVG(this, new Runnable() {
                @Override
                public void run() {
                    matrix.setAttribute("values", getColorMatrixValues(color));
                    SVGUtils.resetRootElement(svgDocument);
                }
            });
        }
    }

    private void enableInteractors() {
        setEnableImageZoomInteractor(true);
        setEnablePanInteractor(true);
        setEnableResetTransformInteractor(true);
        setEnableRotateInteractor(true);
        setEnableZoomInteractor(true);
    }

    private void addListeners(GVTTreeRendererListener rendererListener, GVTTreeBuilderListener builderListener, UpdateManagerListener managerListener) {
        if (rendererListener != null) {
            addGVTTreeRendererListener(rendererListener);
        }
        if (builderListener != null) {
            addGVTTreeBuilderListener(builderListener);
        }
        if (managerListener != null) {
            addUpdateManagerListener(managerListener);
        }
    }

    private void prepareAndSetDocument(String uri, ByteArrayInputStream baos) throws IOException {
        // A dynamic document keeps an update manager, which the later filter insertion and matrix
        // updates depend on.
        setDocumentState(JSVGCanvas.ALWAYS_DYNAMIC);

        // With a null stream no document is set, so no build completes and painting stays off
        // until initFinished is called.
        if (baos != null) {
            String xmlParserClassName = XMLResourceDescriptor.getXMLParserClassName();
            SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(xmlParserClassName);
            Document document = factory.createDocument(uri, baos);
            final Element rootElement = document.getDocumentElement();
            // The original size must be read before the attributes below overwrite it with
            // percentages.
            rememberOriginalWidthAndHeight(rootElement);

            rootElement.setAttribute("x", "0%");
            rootElement.setAttribute("y", "0%");

            rootElement.setAttribute("width", "100%");
            rootElement.setAttribute("height", "100%");

            setDocument(document);
        }
    }

    public Float getOriginalWidth() {
        return originalWidth;
    }

    public void setOriginalWidth(Float originalWidth) {
        this.originalWidth = originalWidth;
    }

    public Float getOriginalHeight() {
        return originalHeight;
    }

    public void setOriginalHeight(Float originalHeight) {
        this.originalHeight = originalHeight;
    }

    public Float getOriginalX() {
        return originalX;
    }

    public void setOriginalX(Float originalX) {
        this.originalX = originalX;
    }

    public Float getOriginalY() {
        return originalY;
    }

    public void setOriginalY(Float originalY) {
        this.originalY = originalY;
    }

    /**
     * The values are stored as pairs: width="200" with height="50%" gives 200 and null, so neither
     * is stored. A parse exception leaves both values of that pair null.
     */
    private void rememberOriginalWidthAndHeight(Element rootElement) {
        Parser parser = new Parser();

        Float width = null;
        Float height = null;
        try {
            width = parser.parse(rootElement.getAttribute("width"));
            height = parser.parse(rootElement.getAttribute("height"));
        } catch (Exception ignore) {

        }

        if (width != null && height != null) {
            setOriginalWidth(width);
            setOriginalHeight(height);
        }

        Float x = null;
        Float y = null;
        try {
            x = parser.parse(rootElement.getAttribute("x"));
            y = parser.parse(rootElement.getAttribute("y"));
        } catch (Exception ignore) {

        }

        if (x != null && y != null) {
            setOriginalX(x);
            setOriginalY(y);
        }
    }

    /**
     * Runs on every completed tree build and calls initFinished even when no device is given, so
     * painting still starts without a tint.
     */
    private class ColorFilterAppender extends GVTTreeBuilderAdapter {
        private final WDevice device;

        public ColorFilterAppender(WDevice device) {
            this.device = device;
        }

        @Override
        public void gvtBuildCompleted(GVTTreeBuilderEvent e) {
            SVGUtils.updateSVG(JVectorDrawingCanvas.this, new Runnable() {
                @Override
                public void run() {
                    Document document = getSVGDocument();

                    // A null device color still adds a filter, but with the identity matrix.
                    if (device != null && document != null) {
                        Element svgRootElement = document.getDocumentElement();
                        Element defsElement = getOrCreateDefsElement(document, svgRootElement);
                        SVGOMFilterElement filterElement = buildFilter(document, device.getColor());
                        defsElement.appendChild(filterElement);
                        // Pointing the root's filter at the new filter element applies the tint to
                        // the whole drawing.
                        svgRootElement.setAttribute("filter", "url(#" + FILTER_ID + ")");
                    }

                    // Called after the filter is attached, so the first painted frame is already
                    // tinted.
                    initFinished();
                }
            });
        }
    }

    /**
     * Wraps Batik's LengthParser and keeps only the number. For 50%, lengthValue stores 50 and
     * then percentage resets it to null. Unit callbacks are left as defaults, so "120mm" yields
     * 120 unconverted.
     */
    private class Parser {
        private LengthParser lengthParser = new LengthParser();
        private Float value;

        private Parser() {
            lengthParser.setLengthHandler(new DefaultLengthHandler() {
                @Override
                public void lengthValue(float v) throws ParseException {
                    value = v;
                }

                @Override
                public void percentage() throws ParseException {
                    value = null;
                }
            });
        }

        /**
         * Returns the last value the handler stored. Syntax errors surface as exceptions, which
         * rememberOriginalWidthAndHeight catches.
         */
        public Float parse(String length) {
            lengthParser.parse(length);
            return value;
        }
    }
}
