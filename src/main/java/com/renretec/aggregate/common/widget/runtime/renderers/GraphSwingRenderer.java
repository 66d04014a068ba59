/*
 * Shows a network topology graph in a Swing panel. The panel first holds a loading label. The
 * first time it is attached at a non-zero size or resized, a task on the engine's executor fetches
 * links from the "topology" function of the "utilities" context and builds a JUNG multigraph from
 * them. On the Swing event thread, a configured VisualizationViewer is then swapped into the
 * panel. The viewer field is shared by that task, by property changes and by UpdateTask, which
 * refetches the graph on a java.util.Timer and replaces only the layout. createGraphViewer and
 * processGraphPropertyChange are public static and take the component and viewer as arguments.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.client.shapes.ShapeManager;
import com.renretec.aggregate.client.util.AncestorAdapter;
import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Link;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.component.WGraph;
import com.renretec.aggregate.common.widget.context.WGraphContext;
import com.renretec.aggregate.common.widget.engine.WidgetEngine;
import com.renretec.aggregate.common.widget.graph.Edge;
import com.renretec.aggregate.common.widget.graph.Vertex;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.util.ObjectClickHelper;
import com.renretec.aggregate.common.widget.runtime.util.WidgetComponentRendererUtilities;

import edu.uci.ics.jung.algorithms.layout.CircleLayout;
import edu.uci.ics.jung.algorithms.layout.FRLayout2;
import edu.uci.ics.jung.algorithms.layout.GraphElementAccessor;
import edu.uci.ics.jung.algorithms.layout.ISOMLayout;
import edu.uci.ics.jung.algorithms.layout.KKLayout;
import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.SparseMultigraph;
import edu.uci.ics.jung.graph.util.EdgeType;
import edu.uci.ics.jung.visualization.DefaultVisualizationModel;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.AbstractGraphMousePlugin;
import edu.uci.ics.jung.visualization.control.AbstractModalGraphMouse;
import edu.uci.ics.jung.visualization.control.DefaultModalGraphMouse;
import edu.uci.ics.jung.visualization.control.ModalGraphMouse;
import edu.uci.ics.jung.visualization.decorators.AbstractVertexShapeTransformer;
import edu.uci.ics.jung.visualization.decorators.EdgeShape;
import edu.uci.ics.jung.visualization.decorators.GradientEdgePaintTransformer;
import edu.uci.ics.jung.visualization.decorators.ToStringLabeller;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;

import org.apache.commons.collections15.Predicate;
import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.functors.ConstantTransformer;

public class GraphSwingRenderer extends DefaultSwingComponentRenderer<WGraph, WGraphContext, JPanel, SwingRendererSupport> {
    
    /**
     * Viewer currently in the panel. It is null until the first render's event-thread step has
     * run, and every later render assigns a new one.
     */
    private VisualizationViewer viewer;
    private boolean rendered; // This flag prevents one graph from being rendered twice
    /**
     * One timer thread serves all periodic refreshes of this renderer. stop() cancels it, and a
     * cancelled Timer accepts no new tasks.
     */
    private final Timer updateTimer = new Timer();
    /**
     * Refresh task currently scheduled. Each render cancels the previous one before scheduling its
     * own, so at most one refresh is scheduled per renderer.
     */
    private TimerTask updateTask;
    
    public GraphSwingRenderer(WGraphContext componentContext, AbstractSwingWidgetEngine engine) {
        super(componentContext, engine);
    }
    
    @Override
    public JPanel createRender() {
        // The label stays until RenderingThread or processGraphRenderingError replaces the panel's
        // main component.
        JPanel mainPanel = new JPanel(new BorderLayout());
        JLabel label = new JLabel(Cres.get().getString("wLoading"));
        label.setHorizontalAlignment(SwingConstants.CENTER);
        mainPanel.add(label, BorderLayout.CENTER);
        
        // Rendering the graph only when the main panel has been added to parent or changed its size.
        
        mainPanel.addAncestorListener(new AncestorAdapter() {
            @Override
            public void ancestorAdded(AncestorEvent e) {
                // Both listeners share the flag, so whichever event comes first triggers the
                // single render. An ancestor event at 0x0 is skipped, so the later resize event
                // supplies the layout size.
                if (!rendered && e.getComponent().getWidth() > 0 && e.getComponent().getHeight() > 0) {
                    rendered = true;
                    renderGraph(e.getComponent().getSize());
                }
            }
        });
        
        // Unlike the ancestor listener, this one does not check the size, so the first resize of
        // any kind triggers the render.
        mainPanel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                if (!rendered) {
                    rendered = true;
                    renderGraph(e.getComponent().getSize());
                }
            }
        });
        
        return mainPanel;
    }
    
    @Override
    public void stop() {
        if (updateTimer != null) {
            // Cancelling discards the scheduled UpdateTask and lets the timer's thread end.
            updateTimer.cancel();
        }
        
        super.stop();
    }
    
    @Override
    public void componentPropertyChanged(String property) {
        // Until a render has assigned the viewer, that render reads these properties itself.
        if (viewer != null && processGraphPropertyChange(viewer, getComponent(), property)) {
            return;
        }
        
        // A new provider needs fresh data, so the graph is rebuilt. The size comes from the
        // viewer's layout once a viewer exists, or from the panel when a render has started but
        // not yet built the viewer. Before any render nothing happens, because the first render
        // reads the provider itself.
        if ("provider".equals(property)) {
            if (viewer != null) {
                renderGraph(viewer.getGraphLayout().getSize());
            } else if (rendered) {
                renderGraph(getRender().getSize());
            }
            return;
        }
        
        super.componentPropertyChanged(property);
    }
    
    /**
     * Applies a property change to an existing viewer and returns true only for the properties it
     * handles, so a false result lets the caller fall through to other handling. Layout settings
     * rebuild the layout around the viewer's current graph, while edgeShape and mode update the
     * render context and mouse in place.
     */
    public static boolean processGraphPropertyChange(VisualizationViewer viewer, WGraph component, String property) {
        if ("layout".equals(property)) {
            viewer.setGraphLayout(createLayout(component, viewer.getGraphLayout().getGraph()));
            return true;
        }
        if ("edgeShape".equals(property)) {
            viewer.getRenderContext().setEdgeShapeTransformer(createEdgeShape(component));
            return true;
        }
        // createLayout reads these values only while constructing a layout, so any of them
        // triggers a full rebuild. This happens even when the current layout type ignores the
        // value, for example attraction under LAYOUT_CIRCLE.
        if ("attraction".equals(property) || "repulsion".equals(property) || "adjustForGravity".equals(property) || "disconnectedMultiplier".equals(property) || "exchangeVertices".equals(property) || "lengthFactor".equals(property)) {
            viewer.setGraphLayout(createLayout(component, viewer.getGraphLayout().getGraph()));
            return true;
        }
        if ("mode".equals(property)) {
            // The cast holds for viewers made by createGraphViewer, whose mouse is a
            // DefaultModalGraphMouse.
            AbstractModalGraphMouse gm = (AbstractModalGraphMouse) viewer.getGraphMouse();
            gm.setMode(getMode(component));
            return true;
        }
        
        return false;
    }
    
    /**
     * Builds a fully configured viewer for an already built graph. A null size keeps the layout's
     * own size. RenderingThread calls this on the Swing event thread.
     */
    public static VisualizationViewer createGraphViewer(final WidgetEngine engine, WGraph component, Graph<Vertex, Edge> graph, Dimension size) {
        Layout layout = createLayout(component, graph);
        if (size != null) {
            layout.setSize(size);
        }
        DefaultVisualizationModel model = new DefaultVisualizationModel(layout);
        VisualizationViewer viewer = new VisualizationViewer(model);
        // Vertex labels come from each Vertex's toString().
        viewer.getRenderContext().setVertexLabelTransformer(new ToStringLabeller());
        viewer.setBackground(component.getBackground());
        
        viewer.setEdgeToolTipTransformer(new Transformer<Edge, String>() {
            @Override
            public String transform(Edge edge) {
                // Edges without a link get a null tooltip, so hovering them shows nothing.
                return edge.getLink() != null ? edge.getLink().getDescription() : null;
            }
        });
        
        viewer.getRenderContext().setEdgeShapeTransformer(createEdgeShape(component));
        viewer.getRenderContext().setVertexFillPaintTransformer(new Transformer<Vertex, Paint>() {
            @Override
            public Paint transform(Vertex vertex) {
                return vertex.getColor();
            }
        });
        
        viewer.getRenderContext().setEdgeStrokeTransformer(new Transformer<Edge, Stroke>() {
            @Override
            public Stroke transform(Edge edge) {
                // Stroke follows the link width. No link gives the default 1-pixel BasicStroke,
                // width 0 gives the dotted stroke, and width 3, for example, gives a solid 3-pixel
                // line.
                Link l = edge.getLink();
                if (l == null) {
                    return new BasicStroke();
                }
                if (l.getWidth() == 0) {
                    return RenderContext.DOTTED;
                }
                return new BasicStroke(l.getWidth());
            }
        });
        // Edges are painted as gradients whose ends come from the link's source and target colors.
        viewer.getRenderContext().setEdgeDrawPaintTransformer(new GradientPickedEdgePaintFunction(viewer));
        viewer.getRenderContext().setEdgeArrowPredicate(new DirectionDisplayPredicate<Vertex, Edge>());
        
        viewer.getRenderContext().setVertexShapeTransformer(new VertexShaper());
        viewer.getRenderContext().setVertexDrawPaintTransformer(new ConstantTransformer(null));
        
        // The two scaling factors are reciprocal (0.9090909 is about 1/1.1), so one zoom step in
        // one direction is undone by one step in the other.
        DefaultModalGraphMouse gm = new DefaultModalGraphMouse(0.9090909f, 1.1f);
        gm.setMode(getMode(component));
        
        // Adds right-click vertex handling alongside the standard modal mouse plugins.
        gm.add(new NodeDashboardOpener(engine));
        viewer.setGraphMouse(gm);
        
        return viewer;
    }
    
    /**
     * Maps the widget's layout setting to a JUNG layout carrying that setting's parameters. Values
     * outside the four handled cases throw RuntimeException.
     */
    private static Layout createLayout(WGraph component, Graph graph) {
        switch (component.getLayout()) {
            case WGraph.LAYOUT_KK:
                KKLayout kkl = new KKLayout(graph);
                kkl.setAdjustForGravity(component.isAdjustForGravity());
                kkl.setDisconnectedDistanceMultiplier(component.getDisconnectedMultiplier());
                kkl.setExchangeVertices(component.isExchangeVertices());
                kkl.setLengthFactor(component.getLengthFactor());
                // KK, circle and ISOM layouts start from LayoutInitializer positions. FR keeps the
                // algorithm's own start positions.
                kkl.setInitializer(new LayoutInitializer());
                return kkl;
            
            case WGraph.LAYOUT_FR:
                FRLayout2 frl = new FRLayout2(graph);
                frl.setAttractionMultiplier(component.getAttraction());
                frl.setRepulsionMultiplier(component.getRepulsion());
                return frl;
            
            case WGraph.LAYOUT_CIRCLE:
                CircleLayout cl = new CircleLayout(graph);
                cl.setInitializer(new LayoutInitializer());
                return cl;
            
            case WGraph.LAYOUT_ISOM:
                ISOMLayout isoml = new ISOMLayout(graph);
                isoml.setInitializer(new LayoutInitializer());
                return isoml;
            
            default:
                throw new RuntimeException("Unknown graph layout type: " + component.getLayout());
        }
    }
    
    /**
     * Maps the edge shape setting to a JUNG edge shape transformer, with a wedge width of 5. Any
     * other value throws RuntimeException.
     */
    private static Transformer createEdgeShape(WGraph component) {
        switch (component.getEdgeShape()) {
            case WGraph.EDGE_SHAPE_LINE:
                return new EdgeShape.Line();
            
            case WGraph.EDGE_SHAPE_WEDGE:
                return new EdgeShape.Wedge(5);
            
            case WGraph.EDGE_SHAPE_QUAD_CURVE:
                return new EdgeShape.QuadCurve();
            
            case WGraph.EDGE_SHAPE_CUBIC_CURVE:
                return new EdgeShape.CubicCurve();
            
            default:
                throw new RuntimeException("Unknown edge shape type: " + component.getEdgeShape());
        }
    }
    
    /**
     * Only the transforming and picking modes are mapped; any other value throws.
     */
    private static ModalGraphMouse.Mode getMode(WGraph component) {
        switch (component.getMode()) {
            case WGraph.MODE_TRANSFORMING:
                return ModalGraphMouse.Mode.TRANSFORMING;
            case WGraph.MODE_PICKING:
                return ModalGraphMouse.Mode.PICKING;
            default:
                throw new RuntimeException("Unknown graph mode: " + component.getMode());
        }
    }
    
    private void renderGraph(Dimension size) {
        // The work goes to the engine's executor so the server calls in createGraph stay off the
        // Swing event thread. The size fixes the initial layout area.
        getEngine().getExecutorService().submit(new RenderingThread(size));
    }
    
    /**
     * Submitted to the executor as a task. It builds the graph on the executor thread, then hands
     * viewer creation to the event thread.
     */
    private final class RenderingThread extends Thread {
        private final Dimension size;
        
        public RenderingThread(Dimension size) {
            setName("GraphRenderer: " + getComponentName());
            this.size = size;
        }
        
        @Override
        public void run() {
            try {
                final Graph<Vertex, Edge> graph = createGraph();
                
                // Viewer creation and the panel swap touch Swing components, so they run on the
                // event thread. The viewer field is therefore assigned some time after run() has
                // moved on.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        viewer = createGraphViewer(getEngine(), getComponent(), graph, size);
                        WidgetComponentRendererUtilities.replaceMainComponent(getRender(), viewer);
                    }
                });
                
                // A period of zero or less disables refreshing. Otherwise the first refresh runs
                // one period after this point and then repeats; a period of 30000, for example,
                // refreshes every 30 seconds, because Timer takes milliseconds.
                if (getComponent().getUpdatePeriod() > 0) {
                    // A re-render after a provider change reaches this point again, so the old
                    // refresh is cancelled before the new one is scheduled.
                    if (updateTask != null) {
                        updateTask.cancel();
                    }
                    updateTask = new UpdateTask();
                    updateTimer.schedule(updateTask, getComponent().getUpdatePeriod(), getComponent().getUpdatePeriod());
                }
            } catch (Throwable ex) {
                // Any failure here, including an Error, replaces the panel content with its
                // message.
                processGraphRenderingError(ex);
            }
        }
    }
    
    /**
     * Calls the server's "topology" function with the provider, vertex mask and label expression,
     * and converts each row of the returned table into a Link bean before building the graph.
     */
    private Graph<Vertex, Edge> createGraph() throws AggreGateException, ContextException, DataTableException {
        Context utilsContext = getEngine().getServerContextManager().get("utilities", getEngine().getCallerController());
        if (utilsContext == null) {
            // The utilities context can be missing for this caller. That is reported as an error
            // carrying the context name.
            throw new AggreGateException(Cres.get().getString("conNotAvail") + "utilities");
        }
        
        String provider = getComponent().getProvider();
        String verticesMask = getComponent().getVertexMask();
        
        List<Context> vertices = ContextUtils.expandMaskToContexts(verticesMask, getEngine().getServerContextManager(), getEngine().getCallerController());
        
        DataTable edgesData = utilsContext.callFunction("topology", 
                getEngine().getCallerController(), new Object[]{provider, verticesMask, getComponent().getLabelExpression()});
        
        List<Link> edges = (List<Link>) DataTableConversion.beansFromTable(edgesData, Link.class, Link.FORMAT, true);
        
        return buildGraph(vertices, edges);
    }
    
    /**
     * Builds the graph from the links alone. Each link whose two ends both resolve to contexts
     * becomes one edge, and a link with an unresolved end is dropped. For example, three links
     * where one target cannot be found give two edges.
     */
    private Graph buildGraph(List<Context> vertices, List<Link> edges) {
        Graph graph = new SparseMultigraph();
        
        Set<Vertex> vertexSet = new LinkedHashSet<Vertex>();
        
        for (Link edge : edges) {
            Context source = getEngine().getServerContextManager().get(edge.getSource(), getEngine().getCallerController());
            Context target = getEngine().getServerContextManager().get(edge.getTarget(), getEngine().getCallerController());
            if (source == null || target == null) {
                continue;
            }
            
            // A new Vertex is made for each link end, so a context that appears on several links
            // yields several Vertex objects. Whether the graph and vertexSet treat them as one
            // vertex depends on Vertex's equals and hashCode.
            Vertex sourceVertex = new Vertex(source.getPath(), Color.DARK_GRAY);
            sourceVertex.setNode(source);
            sourceVertex.setType(edge.getSourceType());
            sourceVertex.setDescription(edge.getSourceDescription());
            // The link's source color replaces the dark gray passed to the constructor; the target
            // vertex below is handled the same way.
            sourceVertex.setColor(edge.getSourceColor());
            
            Vertex targetVertex = new Vertex(target.getPath(), Color.DARK_GRAY);
            targetVertex.setNode(target);
            targetVertex.setType(edge.getTargetType());
            targetVertex.setDescription(edge.getTargetDescription());
            targetVertex.setColor(edge.getTargetColor());
            
            // SparseMultigraph accepts parallel edges, so two links between the same contexts give
            // two edges. Each link's directed flag chooses the edge type.
            graph.addEdge(new Edge(edge.toString(), edge), sourceVertex, targetVertex,
                    edge.isDirected() ? EdgeType.DIRECTED : EdgeType.UNDIRECTED);
            
            vertexSet.add(sourceVertex);
            vertexSet.add(targetVertex);
        }
        
        for (final Vertex vertex : vertexSet) {
            graph.addVertex(vertex);
        }
        
        return graph;
    }
    
    private void processGraphRenderingError(final Throwable ex) {
        // Logs the failure, then shows its message on the event thread. When the exception has no
        // message, its toString() is shown instead.
        Log.WIDGETS.warn("Graph rendering error: " + ex.getMessage(), ex);
        
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                setMessage(ex.getMessage() != null ? ex.getMessage() : ex.toString());
            }
        });
    }
    
    private void setMessage(String message) {
        WidgetComponentRendererUtilities.replaceMainComponent(getRender(), new JLabel(message));
    }
    
    /**
     * Gradient ends come from the link's source and target colors, and edges without a link are
     * black. The white and black given to the superclass are replaced by these overrides.
     */
    private static class GradientPickedEdgePaintFunction extends GradientEdgePaintTransformer<Vertex, Edge> {
        
        public GradientPickedEdgePaintFunction(VisualizationViewer<Vertex, Edge> vv) {
            super(Color.WHITE, Color.BLACK, vv);
        }
        
        @Override
        protected Color getColor1(Edge e) {
            return e.getLink() != null ? e.getLink().getSourceColor() : Color.BLACK;
        }
        
        @Override
        protected Color getColor2(Edge e) {
            return e.getLink() != null ? e.getLink().getTargetColor() : Color.BLACK;
        }
    }
    
    // Edge arrows are never drawn
    private static final class DirectionDisplayPredicate<V, E> implements Predicate<edu.uci.ics.jung.graph.util.Context<Graph<V, E>, E>> {
        
        @Override
        public boolean evaluate(edu.uci.ics.jung.graph.util.Context<Graph<V, E>, E> context) {
            return false;
        }
    }
    
    /**
     * Vertices without a type are drawn as 20x20 circles centred on their position. A type for
     * which ShapeManager returns a shape uses that shape, and any other type uses a 20x20 square.
     */
    private static class VertexShaper extends AbstractVertexShapeTransformer<Vertex> {
        
        public VertexShaper() {
        }
        
        @Override
        public Shape transform(Vertex v) {
            String type = v.getType();
            if (type == null) {
                return new Ellipse2D.Float(-10, -10, 20, 20);
            }
            
            Shape shape = ShapeManager.getShape(type);
            if (shape != null) {
                return shape;
            }
            
            return new Rectangle2D.Float(-10, -10, 20, 20);
        }
    }
    
    /**
     * Right-click handler. It passes the node of the vertex under the cursor to
     * ObjectClickHelper.processClick; clicks on empty space do nothing.
     */
    private static class NodeDashboardOpener extends AbstractGraphMousePlugin implements MouseListener {
        
        private final WidgetEngine engine;
        
        public NodeDashboardOpener(WidgetEngine engine) {
            // The BUTTON3 mask tags the plugin for the right button, and mouseClicked checks the
            // button again itself.
            super(MouseEvent.BUTTON3_MASK);
            this.engine = engine;
        }
        
        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getButton() != MouseEvent.BUTTON3) {
                return;
            }
            // The event source is the viewer this plugin's graph mouse was installed on.
            VisualizationViewer<Vertex, Edge> vv = (VisualizationViewer) e.getSource();
            GraphElementAccessor<Vertex, Edge> pickSupport = vv.getPickSupport();
            if (pickSupport != null) {
                Layout<Vertex, Edge> layout = vv.getGraphLayout();
                Point2D ip = e.getPoint();
                // Returns null when no vertex lies under the click point.
                Vertex vertex = pickSupport.getVertex(layout, ip.getX(), ip.getY());
                if (vertex != null) {
                    ObjectClickHelper.processClick(vertex.getNode(), engine.getConnector());
                }
            }
        }
        
        /**
         * Only clicks are handled; press, release, enter and exit are ignored.
         */
        @Override
        public void mousePressed(MouseEvent e) {
        }
        
        @Override
        public void mouseReleased(MouseEvent e) {
        }
        
        @Override
        public void mouseEntered(MouseEvent e) {
        }
        
        @Override
        public void mouseExited(MouseEvent e) {
        }
        
    }
    
    // Initial vertex positions are derived from the node path, random if there is no node
    private static class LayoutInitializer implements Transformer<Vertex, Point2D> {
        
        @Override
        public Point2D transform(Vertex vertex) {
            // Hash codes make start positions repeatable for a given path. The reversed path gives
            // y a value separate from x, and since a hash can be any int, a start point may lie
            // far outside the layout area.
            double x = vertex.getNode() != null ? vertex.getNode().getPath().hashCode() : Math.random();
            double y = vertex.getNode() != null ? new StringBuffer(vertex.getNode().getPath()).reverse().toString().hashCode() : Math.random();
            return new Point2D.Double(x, y);
        }
    }
    
    /**
     * Periodic refresh. It runs on updateTimer's single thread at the period fixed when it was
     * scheduled.
     */
    private class UpdateTask extends TimerTask {
        
        @Override
        public void run() {
            try {
                // Fetches the data again on the timer's thread, then applies a new layout with
                // the current settings on the Swing event thread.
                Graph<Vertex, Edge> graph = createGraph();
                final Layout layout = createLayout(getComponent(), graph);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Only the layout is replaced, so the viewer keeps its render settings and
                        // mouse mode while its graph and positions change.
                        viewer.setGraphLayout(layout);
                    }
                });
            } catch (Exception ex) {
                // Refresh failures are reported through the component context instead of replacing
                // the panel, so the last graph stays shown.
                getComponentContext().fireExceptionEvent(Res.get().getString("errUpdatingGraph") + ": " + ex.getMessage(), ex);
            }
        }
    }
}
