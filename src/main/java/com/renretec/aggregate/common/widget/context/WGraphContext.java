/*
 * Declares the editor variables of a graph widget: its data provider, vertex mask, label
 * expression, interaction mode, update period, edge shape and layout-algorithm parameters. A
 * static block builds one table format per setting. The layout format carries bindings that enable
 * only the parameters of the selected algorithm. Static variable definitions wrap those formats,
 * and the layout ones share a layout subgroup of the default group. createVariableDefinitions
 * removes four inherited variables before registering all thirteen definitions, and no getter or
 * setter is attached to any of them here.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WGraph;

public class WGraphContext extends WAbstractContext<WComponentContext, WGraph> {
	/**
	 * The same constants name the variables and build the binding expressions below, so the two
	 * stay in step if a value changes.
	 */
	public static final String V_PROVIDER = "provider";
	public static final String V_VERTEX_MASK = "vertexMask";
	public static final String V_LABEL_EXPRESSION = "labelExpression";
	public static final String V_MODE = "mode";
	public static final String V_UPDATE_PERIOD = "updatePeriod";
	public static final String V_EDGE_SHAPE = "edgeShape";
	public static final String V_LAYOUT = "layout";
	public static final String V_ATTRACTION = "attraction";
	public static final String V_REPULSION = "repulsion";
	public static final String V_ADJUST_FOR_GRAVITY = "adjustForGravity";
	public static final String V_DISCONNECTED_MULTIPLIER = "disconnectedMultiplier";
	public static final String V_EXCHANGE_VERTICES = "exchangeVertices";
	public static final String V_LENGTH_FACTOR = "lengthFactor";

	public static final TableFormat VFT_PROVIDER = new TableFormat(1, 1);
	public static final TableFormat VFT_VERTEX_MASK;
	public static final TableFormat VFT_LABEL_EXPRESSION;
	public static final TableFormat VFT_MODE;
	public static final TableFormat VFT_UPDATE_PERIOD;
	public static final TableFormat VFT_LAYOUT;
	public static final TableFormat VFT_EDGE_SHAPE;
	public static final TableFormat VFT_ATTRACTION;
	public static final TableFormat VFT_REPULSION;
	public static final TableFormat VFT_ADJUST_FOR_GRAVITY;
	public static final TableFormat VFT_DISCONNECTED_MULTIPLIER;
	public static final TableFormat VFT_EXCHANGE_VERTICES;
	public static final TableFormat VFT_LENGTH_FACTOR;

	static {
		// String field whose A attribute is network, which is also the first of the three
		// selection keys registered next (network, l2, l3).
		FieldFormat ff = FieldFormat.create(
				"<" + V_PROVIDER + "><S><F=E><A=network><D=" + Cres.get().getString("provider") + ">");
		ff.addSelectionValue("network", Cres.get().getString("network"));
		ff.addSelectionValue("l2", Cres.get().getString("wGraphTopologyL2"));
		ff.addSelectionValue("l3", Cres.get().getString("wGraphTopologyL3"));
		VFT_PROVIDER.addField(ff);

		// The vertex mask uses the contextmask editor, the same editor the event log widget uses
		// for its mask column.
		VFT_VERTEX_MASK = new TableFormat(1, 1,
				"<" + V_VERTEX_MASK + "><S><D=" + Cres.get().getString("wGraphVertexMask") + "><E=" + "contextmask" + ">");

		// The label expression's A attribute is the expression {info$description}, and the field
		// is edited with the expression editor.
		VFT_LABEL_EXPRESSION = new TableFormat(1, 1,
				"<" + V_LABEL_EXPRESSION + "><S><A={info$description}><D=" + Cres.get().getString("wLabelExpression") + "><E=" + "expression" + ">");

		VFT_MODE = new TableFormat(1, 1);
		FieldFormat ffMode = FieldFormat.create("<" + V_MODE + "><I><A=0><D=" + Cres.get().getString("mode") + ">");
		ffMode.addSelectionValue(0, Cres.get().getString("wGraphModeTransforming"));
		ffMode.addSelectionValue(1, Cres.get().getString("wGraphModePicking"));
		VFT_MODE.addField(ffMode);

		VFT_UPDATE_PERIOD = new TableFormat(1, 1,
				"<" + V_UPDATE_PERIOD + "><L><A=60000><D=" + Cres.get().getString("wGraphUpdatePeriod") + "><E=" + "period" + "><O="
						+ LongFieldFormat.encodePeriodEditorOptions(1, 3) + ">");

		VFT_LAYOUT = new TableFormat(1, 1);
		// Layout indexes 0 to 3 select the algorithm; A is 1, the index whose bindings enable
		// attraction and repulsion.
		FieldFormat ffLayout = FieldFormat.create("<" + V_LAYOUT + "><I><A=1><D=" + Cres.get().getString("layout") + ">");
		ffLayout.addSelectionValue(0, Cres.get().getString("wGraphLayoutKK"));
		ffLayout.addSelectionValue(1, Cres.get().getString("wGraphLayoutFR"));
		ffLayout.addSelectionValue(2, Cres.get().getString("wGraphLayoutCircle"));
		ffLayout.addSelectionValue(3, Cres.get().getString("wGraphLayoutISOM"));
		VFT_LAYOUT.addField(ffLayout);
		// Attraction and repulsion are enabled only for layout 1, and the four parameters after
		// them only for layout 0; with layout 2 or 3 all six stay disabled, so choosing 3 disables
		// every one of them.
		VFT_LAYOUT.addBinding(V_ATTRACTION + "$#enabled", "{" + V_LAYOUT + "} == 1");
		VFT_LAYOUT.addBinding(V_REPULSION + "$#enabled", "{" + V_LAYOUT + "} == 1");
		VFT_LAYOUT.addBinding(V_ADJUST_FOR_GRAVITY + "$#enabled", "{" + V_LAYOUT + "} == 0");
		VFT_LAYOUT.addBinding(V_DISCONNECTED_MULTIPLIER + "$#enabled", "{" + V_LAYOUT + "} == 0");
		VFT_LAYOUT.addBinding(V_EXCHANGE_VERTICES + "$#enabled", "{" + V_LAYOUT + "} == 0");
		VFT_LAYOUT.addBinding(V_LENGTH_FACTOR + "$#enabled", "{" + V_LAYOUT + "} == 0");

		VFT_EDGE_SHAPE = new TableFormat(1, 1);
		// Four edge shapes indexed 0 to 3, with A set to 0.
		FieldFormat ffEdgeShape = FieldFormat.create("<" + V_EDGE_SHAPE + "><I><A=0><D=" + Cres.get().getString("wGraphEdgeShape") + ">");
		ffEdgeShape.addSelectionValue(0, Cres.get().getString("wGraphEdgeShapeLine"));
		ffEdgeShape.addSelectionValue(1, Cres.get().getString("wGraphEdgeShapeWedge"));
		ffEdgeShape.addSelectionValue(2, Cres.get().getString("wGraphEdgeShapeQuadCurve"));
		ffEdgeShape.addSelectionValue(3, Cres.get().getString("wGraphEdgeShapeCubicCurve"));
		VFT_EDGE_SHAPE.addField(ffEdgeShape);

		// These parameter formats carry no bindings of their own; their enabled state comes
		// entirely from the bindings on the layout format.
		VFT_ATTRACTION = new TableFormat(1, 1,
				"<" + V_ATTRACTION + "><E><D=" + Cres.get().getString("wGraphLayoutAttraction") + ">");

		VFT_REPULSION = new TableFormat(1, 1,
				"<" + V_REPULSION + "><E><D=" + Cres.get().getString("wGraphLayoutRepulsion") + ">");

		VFT_ADJUST_FOR_GRAVITY = new TableFormat(1, 1,
				"<" + V_ADJUST_FOR_GRAVITY + "><B><D=" + Cres.get().getString("wGraphLayoutAdjustForGravity") + ">");

		VFT_DISCONNECTED_MULTIPLIER = new TableFormat(1, 1,
				"<" + V_DISCONNECTED_MULTIPLIER + "><E><D=" + Cres.get().getString("wGraphLayoutDisconnectedMultiplier") + ">");

		VFT_EXCHANGE_VERTICES = new TableFormat(1, 1,
				"<" + V_EXCHANGE_VERTICES + "><B><D=" + Cres.get().getString("wGraphLayoutExchangeVertices") + ">");

		VFT_LENGTH_FACTOR = new TableFormat(1, 1,
				"<" + V_LENGTH_FACTOR + "><E><D=" + Cres.get().getString("wGraphLayoutLengthFactor") + ">");
	}

	private static VariableDefinition VD_PROVIDER = new VariableDefinition(V_PROVIDER, VFT_PROVIDER, true, true,
			Cres.get().getString("provider"), "default");

	private static VariableDefinition VD_VERTEX_MASK = new VariableDefinition(V_VERTEX_MASK, VFT_VERTEX_MASK, true, true,
			Cres.get().getString("wGraphVertexMask"), "default");

	private static VariableDefinition VD_LABEL_EXPRESSION = new VariableDefinition(V_LABEL_EXPRESSION, VFT_LABEL_EXPRESSION,
			true, true, Cres.get().getString("wLabelExpression"), "default");

	private static VariableDefinition VD_MODE = new VariableDefinition(V_MODE, VFT_MODE, true, true, Cres.get().getString("mode"),
			"default");

	private static VariableDefinition VD_UPDATE_PERIOD =
			new VariableDefinition(V_UPDATE_PERIOD, VFT_UPDATE_PERIOD, true, true, Cres.get().getString("wGraphUpdatePeriod"),
					"default");

	private static VariableDefinition VD_EDGE_SHAPE = new VariableDefinition(V_EDGE_SHAPE, VFT_EDGE_SHAPE, true, true,
			Cres.get().getString("wGraphEdgeShape"),
			"default");

	/**
	 * Subgroup of default shared by the layout variables; it is declared before them because
	 * static fields are initialized in textual order and they read it.
	 */
	public static final String GROUP_LAYOUT = ContextUtils.createGroup("default", Cres.get().getString("layout"));

	/**
	 * From here on every definition uses GROUP_LAYOUT, while those above use the plain default
	 * group.
	 */
	private static VariableDefinition VD_LAYOUT = new VariableDefinition(V_LAYOUT, VFT_LAYOUT, true, true,
			Cres.get().getString("layout"), GROUP_LAYOUT);

	private static VariableDefinition VD_ATTRACTION = new VariableDefinition(V_ATTRACTION, VFT_ATTRACTION, true, true,
			Cres.get().getString("wGraphLayoutAttraction"), GROUP_LAYOUT);

	private static VariableDefinition VD_REPULSION = new VariableDefinition(V_REPULSION, VFT_REPULSION, true, true,
			Cres.get().getString("wGraphLayoutRepulsion"), GROUP_LAYOUT);

	private static VariableDefinition VD_ADJUST_FOR_GRAVITY =
			new VariableDefinition(V_ADJUST_FOR_GRAVITY, VFT_ADJUST_FOR_GRAVITY, true, true,
					Cres.get().getString("wGraphLayoutAdjustForGravity"), GROUP_LAYOUT);

	private static VariableDefinition VD_DISCONNECTED_MULTIPLIER =
			new VariableDefinition(V_DISCONNECTED_MULTIPLIER, VFT_DISCONNECTED_MULTIPLIER, true, true,
					Cres.get().getString("wGraphLayoutDisconnectedMultiplier"), GROUP_LAYOUT);

	private static VariableDefinition VD_EXCHANGE_VERTICES = new VariableDefinition(V_EXCHANGE_VERTICES, VFT_EXCHANGE_VERTICES,
			true, true, Cres.get().getString("wGraphLayoutExchangeVertices"), GROUP_LAYOUT);

	private static VariableDefinition VD_LENGTH_FACTOR = new VariableDefinition(V_LENGTH_FACTOR, VFT_LENGTH_FACTOR, true, true,
			Cres.get().getString("wGraphLayoutLengthFactor"), GROUP_LAYOUT);

	public WGraphContext(final WGraph component, final WidgetTemplate widget) {
		super(component, widget);
	}

	/**
	 * Calls the superclass first so the inherited definitions exist before four of them are
	 * removed; unlike the event log widget, background and font are not removed here, so they stay
	 * if the superclass defines them.
	 */
	@Override
	protected void createVariableDefinitions() {
		super.createVariableDefinitions();

		removeVariableDefinition("enabled");
		removeVariableDefinition("opaque");
		removeVariableDefinition("foreground");
		removeVariableDefinition("toolTipText");
		// Registers each static definition directly, with no clone, since none of them needs
		// per-instance accessors.
		addVariableDefinition(VD_PROVIDER);
		addVariableDefinition(VD_VERTEX_MASK);
		addVariableDefinition(VD_LABEL_EXPRESSION);
		addVariableDefinition(VD_MODE);
		addVariableDefinition(VD_UPDATE_PERIOD);
		addVariableDefinition(VD_EDGE_SHAPE);
		addVariableDefinition(VD_LAYOUT);
		addVariableDefinition(VD_ATTRACTION);
		addVariableDefinition(VD_REPULSION);
		addVariableDefinition(VD_ADJUST_FOR_GRAVITY);
		addVariableDefinition(VD_DISCONNECTED_MULTIPLIER);
		addVariableDefinition(VD_EXCHANGE_VERTICES);
		addVariableDefinition(VD_LENGTH_FACTOR);
	}
}
