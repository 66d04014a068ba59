/*
 * Defines the configurable variables of an event log widget component for the widget editor. A
 * static block builds a table format for each setting, with bindings that enable or disable other
 * fields depending on the mode and sections values. Static variable definitions then wrap these
 * formats. createVariableDefinitions drops several inherited appearance variables and registers
 * these definitions. Only the event list gets a getter and setter, which convert between its
 * two-column table and the component's EntityList. The static definitions must be declared after
 * the static block because they read the formats it assigns.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableGetter;
import com.renretec.aggregate.common.context.VariableSetter;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WEventLog;

import java.util.Collections;
import java.util.List;

public class WEventLogContext extends WAbstractContext<WComponentContext, WEventLog>
{
	private static final String V_MODE = "mode";
	private static final String V_EVENT_LIST = "eventList";
	private static final String V_FILTER = "filter";
	private static final String V_SECTIONS = "sections";
	private static final String V_PRELOAD_HISTORY = "preloadHistory";
	private static final String V_SHOW_CONTEXTS = "showContexts";
	private static final String V_SHOW_NAMES = "showNames";
	private static final String V_SHOW_LEVELS = "showLevels";
	private static final String V_SHOW_DATA = "showData";
	private static final String V_SHOW_ACKNOWLEDGEMENTS = "showAcknowledgements";
	private static final String V_SHOW_ENRICHMENTS = "showEnrichments";
	private static final String V_FILTER_PARAMETERS = "filterParameters";
	
	private static final String VF_EVENT_LIST_EVENT = "event";
	private static final String VF_EVENT_LIST_MASK = "mask";
	
	/**
	 * Built here but filled in the static block below, which adds the mode field and the bindings
	 * that depend on its value.
	 */
	public static final TableFormat VFT_MODE = new TableFormat(1, 1);
	public static final TableFormat VFT_EVENT_LIST;
	public static final TableFormat VFT_FILTER;
	public static final TableFormat VFT_SECTIONS;
	public static final TableFormat VFT_PRELOAD_HISTORY;
	public static final TableFormat VFT_SHOW_CONTEXT_FIELD;
	public static final TableFormat VFT_SHOW_EVENT_FIELD;
	public static final TableFormat VFT_SHOW_LEVEL_FIELD;
	public static final TableFormat VFT_SHOW_DATA_FIELD;
	public static final TableFormat VFT_SHOW_ACK_FIELD;
	public static final TableFormat VFT_SHOW_ENRICHMENTS_FIELD;
	
	static
	{
		// Integer field whose two selection values, 0 and 1, are exactly the values tested by the
		// bindings below; the labels come from the resource bundle.
		FieldFormat ff = FieldFormat.create("<mode><I><D=" + Cres.get().getString("mode") + ">");
		ff.addSelectionValue(0, Cres.get().getString("wCustomEventList"));
		ff.addSelectionValue(1, Cres.get().getString("efEventFilter"));
		
		VFT_MODE.addField(ff);
		// Mode 0 (custom event list) enables the list and display options, mode 1 (event filter) enables the filter
		VFT_MODE.addBinding(V_EVENT_LIST + "$#enabled", "{" + V_MODE + "} == 0");
		VFT_MODE.addBinding(V_FILTER + "$#enabled", "{" + V_MODE + "} == 1");
		VFT_MODE.addBinding(V_SHOW_CONTEXTS + "$#enabled", "{" + V_MODE + "} == 0");
		VFT_MODE.addBinding(V_SHOW_NAMES + "$#enabled", "{" + V_MODE + "} == 0");
		VFT_MODE.addBinding(V_SHOW_LEVELS + "$#enabled", "{" + V_MODE + "} == 0");
		VFT_MODE.addBinding(V_SHOW_DATA + "$#enabled", "{" + V_MODE + "} == 0");
		VFT_MODE.addBinding(V_SHOW_ACKNOWLEDGEMENTS + "$#enabled", "{" + V_MODE + "} == 0");
		VFT_MODE.addBinding(V_SHOW_ENRICHMENTS + "$#enabled", "{" + V_MODE + "} == 0");
		
		// Filter parameters follow the filter: they are usable only in mode 1, so both are
		// disabled together when the custom event list is chosen.
		VFT_MODE.addBinding(V_FILTER_PARAMETERS + "$#enabled", "{" + V_MODE + "} == 1");
		
		VFT_EVENT_LIST = new TableFormat();
		// Each event list row pairs a context mask with an event name; the mask field is added
		// first, so it is the first column, which the getter relies on when it adds strings in
		// order.
		VFT_EVENT_LIST.addField("<" + VF_EVENT_LIST_MASK + "><S><F=K><D=" + Cres.get().getString("conContextMask") + "><E=" + "contextmask" + "><I=" + "fi_context" + ">");
		VFT_EVENT_LIST.addField("<" + VF_EVENT_LIST_EVENT + "><S><F=EK><D=" + Cres.get().getString("event") + "><I=" + "fi_event" + ">");
		// The event column's choices are recomputed from the same row's mask through the
		// eventsByMask expression, so editing a mask changes which events can be picked in that
		// row.
		VFT_EVENT_LIST.addBinding(VF_EVENT_LIST_EVENT + "#choices", "{utilities:eventsByMask('{" + VF_EVENT_LIST_MASK + "}')}");
		
		// The filter field's editor receives a single encoded option, eventFilter.
		List<String> options = Collections.singletonList("eventFilter");
		String encodedOptions = StringFieldFormat.encodeMaskEditorOptions(options);
		VFT_FILTER = new TableFormat(1, 1, "<filter><S><F=N><D=" + Cres.get().getString("efEventFilter") + "><E=" + "context" + "><O=" + encodedOptions + ">");
		VFT_SECTIONS = new TableFormat(1, 1);
		FieldFormat ffSections = FieldFormat.create("<" + V_SECTIONS + "><I><D=" + Cres.get().getString("wSections") + ">");
		ffSections.addSelectionValue(0, Cres.get().getString("wCurrentEvents"));
		ffSections.addSelectionValue(1, Cres.get().getString("wEventHistory"));
		ffSections.addSelectionValue(2, Cres.get().getString("wBothSections"));
		VFT_SECTIONS.addField(ffSections);
		
		// Preload history is enabled for any sections value other than 0: with 1 (history) or 2
		// (both sections) it can be set, and with 0 (current events only) it is disabled.
		VFT_SECTIONS.addBinding(V_PRELOAD_HISTORY + "$#enabled", "{" + V_SECTIONS + "} != 0");
		VFT_PRELOAD_HISTORY = new TableFormat(1, 1, "<" + V_PRELOAD_HISTORY + "><B><D=" + Cres.get().getString("wPreloadHistory") + ">");
		VFT_SHOW_CONTEXT_FIELD = new TableFormat(1, 1, "<" + V_SHOW_CONTEXTS + "><B><D=" + Cres.get().getString("wShowContextNames") + ">");
		VFT_SHOW_EVENT_FIELD = new TableFormat(1, 1, "<" + V_SHOW_NAMES + "><B><D=" + Cres.get().getString("wShowEventNames") + ">");
		VFT_SHOW_LEVEL_FIELD = new TableFormat(1, 1, "<" + V_SHOW_LEVELS + "><B><D=" + Cres.get().getString("wShowEventLevels") + ">");
		VFT_SHOW_DATA_FIELD = new TableFormat(1, 1, "<" + V_SHOW_DATA + "><B><D=" + Cres.get().getString("wShowEventData") + ">");
		VFT_SHOW_ACK_FIELD = new TableFormat(1, 1, "<" + V_SHOW_ACKNOWLEDGEMENTS + "><B><D=" + Cres.get().getString("wShowEventAck") + ">");
		VFT_SHOW_ENRICHMENTS_FIELD = new TableFormat(1, 1, "<" + V_SHOW_ENRICHMENTS + "><B><D=" + Cres.get().getString("wShowEventEnrichments") + ">");
	}
	
	/**
	 * These definitions read the VFT formats assigned in the static block; Java runs static
	 * initializers in textual order, so they must stay below it.
	 */
	private static VariableDefinition VD_MODE = new VariableDefinition(V_MODE, VFT_MODE, true, true, Cres.get().getString("mode"), "default");
	
	private static VariableDefinition VD_EVENT_LIST = new VariableDefinition(V_EVENT_LIST, VFT_EVENT_LIST, true, true, Cres.get().getString("events"), "default");
	
	private static VariableDefinition VD_FILTER = new VariableDefinition(V_FILTER, VFT_FILTER, true, true, Cres.get().getString("efEventFilter"), "default");
	
	private static VariableDefinition VD_SECTIONS = new VariableDefinition(V_SECTIONS, VFT_SECTIONS, true, true, Cres.get().getString("wSections"), "default");
	
	private static VariableDefinition VD_PRELOAD_HISTORY = new VariableDefinition(V_PRELOAD_HISTORY, VFT_PRELOAD_HISTORY, true, true, Cres.get().getString("wPreloadHistory"), "default");
	
	private static VariableDefinition VD_SHOW_CONTEXT_FIELD = new VariableDefinition(V_SHOW_CONTEXTS, VFT_SHOW_CONTEXT_FIELD, true, true, Cres.get().getString("wShowContextNames"), "default");
	
	private static VariableDefinition VD_SHOW_EVENT_FIELD = new VariableDefinition(V_SHOW_NAMES, VFT_SHOW_EVENT_FIELD, true, true, Cres.get().getString("wShowEventNames"), "default");
	
	private static VariableDefinition VD_SHOW_LEVEL_FIELD = new VariableDefinition(V_SHOW_LEVELS, VFT_SHOW_LEVEL_FIELD, true, true, Cres.get().getString("wShowEventLevels"), "default");
	
	private static VariableDefinition VD_SHOW_DATA_FIELD = new VariableDefinition(V_SHOW_DATA, VFT_SHOW_DATA_FIELD, true, true, Cres.get().getString("wShowEventData"), "default");
	
	private static VariableDefinition VD_SHOW_ACK_FIELD = new VariableDefinition(V_SHOW_ACKNOWLEDGEMENTS, VFT_SHOW_ACK_FIELD, true, true, Cres.get().getString("wShowEventAck"), "default");
	
	private static VariableDefinition VD_SHOW_ENRICHMENTS_FIELD = new VariableDefinition(V_SHOW_ENRICHMENTS, VFT_SHOW_ENRICHMENTS_FIELD, true, true, Cres.get().getString("wShowEventEnrichments"), "default");
	
	/**
	 * Unlike every other setting here, this definition is created with a null table format.
	 */
	private static VariableDefinition VD_FILTER_PARAMETERS = new VariableDefinition(V_FILTER_PARAMETERS, null, true, true, Cres.get().getString("elFilterParams"), "default");
	
	public WEventLogContext(final WEventLog component, final WidgetTemplate widget)
	{
		super(component, widget);
	}
	
	/**
	 * Runs the superclass setup first, because the removals below act on the inherited definitions
	 * it creates; then registers the event log's own variables.
	 */
	@Override
	protected void createVariableDefinitions()
	{
		super.createVariableDefinitions();
		
		// Drops these inherited appearance and interaction settings so the event log does not
		// expose them; each string must match the name under which the superclass registered it.
		removeVariableDefinition("opaque");
		removeVariableDefinition("background");
		removeVariableDefinition("foreground");
		removeVariableDefinition("toolTipText");
		removeVariableDefinition("font");
		removeVariableDefinition("enabled");
		removeVariableDefinition("cursor");
		removeVariableDefinition("popupMenu");
		
		addVariableDefinition(VD_MODE);
		
		// The setter and getter call this instance's getComponent(), so they are attached to a
		// clone rather than to the static definition shared by every instance.
		VariableDefinition eventListVD = VD_EVENT_LIST.clone();
		eventListVD.setSetter(new VariableSetter()
		{
			@Override
			public boolean set(Context context, VariableDefinition variableDefinition, CallerController callerController, RequestController requestController, DataTable newValue)
					throws ContextException
			{
				// Each row becomes one entity reference, with the mask as context and the event as
				// entity; an empty table yields an empty list, which clears the component's
				// events.
				EntityList el = new EntityList();
				for (DataRecord r : newValue)
					el.add(r.getString(VF_EVENT_LIST_MASK), r.getString(VF_EVENT_LIST_EVENT));
				// Replaces the component's whole event list rather than merging into it, and
				// always reports success.
				getComponent().setEvents(el);
				return true;
			}
		});
		
		eventListVD.setGetter(new VariableGetter()
		{
			@Override
			public DataTable get(Context context, VariableDefinition variableDefinition, CallerController callerController, RequestController requestController) throws ContextException
			{
				// Rebuilds the table from the component on every read, using the same format as
				// the static definition.
				DataTable res = new DataTable(VD_EVENT_LIST.getFormat());
				for (EntityReference er : getComponent().getEvents())
				{
					// Mirrors the setter: context goes into the first column (mask) and entity
					// into the second (event), so a reference with context c and entity e becomes
					// the row (c, e) and round-trips unchanged.
					res.addRecord().addString(er.getContext()).addString(er.getEntity());
				}
				return res;
			}
		});
		// The clone carrying the accessors is registered, not VD_EVENT_LIST itself.
		addVariableDefinition(eventListVD);
		addVariableDefinition(VD_FILTER);
		addVariableDefinition(VD_SECTIONS);
		addVariableDefinition(VD_PRELOAD_HISTORY);
		addVariableDefinition(VD_SHOW_CONTEXT_FIELD);
		addVariableDefinition(VD_SHOW_EVENT_FIELD);
		addVariableDefinition(VD_SHOW_LEVEL_FIELD);
		addVariableDefinition(VD_SHOW_DATA_FIELD);
		addVariableDefinition(VD_SHOW_ACK_FIELD);
		addVariableDefinition(VD_SHOW_ENRICHMENTS_FIELD);
		addVariableDefinition(VD_FILTER_PARAMETERS);
	}
}
