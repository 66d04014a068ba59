/*
 * Designer-mode renderer for a graph widget that always shows a fixed, hard-coded graph.
 * createRender builds a JUNG visualization viewer through GraphSwingRenderer, sized to the
 * component's width and height, and keeps it in a field. Property changes are first offered to
 * GraphSwingRenderer against that viewer, and only those it does not handle reach the superclass.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.editableComponent.DesignerModeEditableComponent;
import com.renretec.aggregate.common.widget.component.WGraph;
import com.renretec.aggregate.common.widget.context.WGraphContext;
import com.renretec.aggregate.common.widget.graph.Edge;
import com.renretec.aggregate.common.widget.graph.Vertex;
import com.renretec.aggregate.common.widget.runtime.renderers.GraphSwingRenderer;

import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.SparseMultigraph;
import edu.uci.ics.jung.graph.util.EdgeType;
import edu.uci.ics.jung.visualization.VisualizationViewer;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPanel;

@SuppressWarnings("rawtypes")
public class GraphEditorRenderer extends AbstractEditorRenderer<WGraph, WGraphContext, DesignerModeEditableComponent, JPanel> {
  
  /**
   * Viewer from the latest createRender; componentPropertyChanged passes it to GraphSwingRenderer,
   * so it is null there until the first createRender.
   */
  private VisualizationViewer viewer;
  
  public GraphEditorRenderer(GUIBuilder guiBuilder, WGraphContext element) {
    super(guiBuilder, element);
  }
  
  @Override
  public JPanel createRender() {
    viewer = GraphSwingRenderer.createGraphViewer(getEngine(), getComponent(), createDemoGraph(), new Dimension(getComponent().getWidth(), getComponent().getHeight()));    
    // The viewer is returned directly as the render, because VisualizationViewer is itself a
    // JPanel.
    return viewer;
  }
  
  @Override
  public void componentPropertyChanged(String property) {
    // A true result means the property was applied to the viewer, so the superclass handling is
    // skipped.
    if (GraphSwingRenderer.processGraphPropertyChange(viewer, getComponent(), property)) {
      return;
    }
    
    super.componentPropertyChanged(property);
  }
  
  /**
   * Builds a sample graph of ten coloured vertices and nineteen edges that mixes undirected,
   * directed, parallel and self-loop edges, all of which SparseMultigraph accepts.
   */
  private Graph<Vertex, Edge> createDemoGraph() {
    Graph<Vertex, Edge> g2 = new SparseMultigraph<Vertex, Edge>();
    g2.addVertex(new Vertex("1", Color.RED));
    g2.addVertex(new Vertex("2", Color.GREEN));
    g2.addVertex(new Vertex("3", Color.GREEN));
    g2.addVertex(new Vertex("4", Color.RED));
    g2.addVertex(new Vertex("5", Color.GRAY));
    g2.addVertex(new Vertex("6", Color.YELLOW));
    g2.addVertex(new Vertex("7", Color.YELLOW));
    g2.addVertex(new Vertex("8", Color.RED));
    g2.addVertex(new Vertex("9", Color.BLUE));
    g2.addVertex(new Vertex("10", Color.RED));
    // Endpoints are new Vertex objects built from the id alone; SparseMultigraph adds an endpoint
    // that is not already present, so they match the coloured vertices above only if Vertex
    // equality rests on the id. Edges given without an EdgeType get the graph's default type,
    // which is undirected for SparseMultigraph.
    g2.addEdge(new Edge("Edge-A"), new Vertex("1"), new Vertex("8"));
    g2.addEdge(new Edge("Edge-B"), new Vertex("2"), new Vertex("3"));
    g2.addEdge(new Edge("Edge-C"), new Vertex("2"), new Vertex("7"), EdgeType.DIRECTED);
    // Edge-D joins the same pair as Edge-B but is directed, making it a parallel edge that only a
    // multigraph allows.
    g2.addEdge(new Edge("Edge-D"), new Vertex("2"), new Vertex("3"), EdgeType.DIRECTED);
    g2.addEdge(new Edge("Edge-E"), new Vertex("3"), new Vertex("4"));
    g2.addEdge(new Edge("Edge-F"), new Vertex("4"), new Vertex("5"));
    g2.addEdge(new Edge("Edge-G"), new Vertex("5"), new Vertex("6"));
    g2.addEdge(new Edge("Edge-H"), new Vertex("6"), new Vertex("7"));
    g2.addEdge(new Edge("Edge-I"), new Vertex("7"), new Vertex("8"));
    g2.addEdge(new Edge("Edge-J"), new Vertex("8"), new Vertex("9"));
    g2.addEdge(new Edge("Edge-K"), new Vertex("9"), new Vertex("10"));
    g2.addEdge(new Edge("Edge-L"), new Vertex("1"), new Vertex("2"));
    g2.addEdge(new Edge("Edge-M"), new Vertex("5"), new Vertex("1"), EdgeType.DIRECTED);
    g2.addEdge(new Edge("Edge-N"), new Vertex("3"), new Vertex("8"));
    g2.addEdge(new Edge("Edge-O"), new Vertex("4"), new Vertex("9"));
    // Edge-P is an undirected self-loop on vertex 5; Edge-S below is a directed self-loop on
    // vertex 7.
    g2.addEdge(new Edge("Edge-P"), new Vertex("5"), new Vertex("5"));
    g2.addEdge(new Edge("Edge-Q"), new Vertex("10"), new Vertex("1"));
    g2.addEdge(new Edge("Edge-R"), new Vertex("3"), new Vertex("2"), EdgeType.DIRECTED);
    g2.addEdge(new Edge("Edge-S"), new Vertex("7"), new Vertex("7"), EdgeType.DIRECTED);
    return g2;
  }
}
