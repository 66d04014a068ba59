/*
 * Works out the data format of one variable or function member across every context a descriptor
 * matches. isSingleRecFormat and getFieldDefinitions walk those contexts and call
 * extractTableFormat for each. That method takes the declared format and, when it is null, falls
 * back to getDynamicFormat, which reads the member live and stores the table in the per-query
 * DataCache. A missing member or a failing getter is added to the optional SQLWarnings and that
 * context is skipped rather than thrown. The other helpers look up descriptors and members by
 * name, ignoring case, and call functions with parameters built through an Evaluator.
 */
package com.renretec.linkserver.plugin.context.queries.sql;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConstruction;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.queries.sql.model.ContextDescriptor;
import com.renretec.linkserver.plugin.context.queries.sql.model.ContextMemberReference;
import com.renretec.linkserver.plugin.context.queries.sql.model.FunctionMemberReference;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

abstract class ContextHelper {

  private static Logger logger = Logger.getLogger(ContextHelper.class);

  /**
   * Returns true only when every context whose format resolves declares exactly one record, with
   * min and max both 1. Contexts with no resolvable format are skipped, so an empty list, or one
   * where nothing resolves, also gives true. For example min 1 and max 1 everywhere gives true,
   * while a single context with min 0 and max 1 gives false.
   */
  public static boolean isSingleRecFormat(ContextDescriptor cd, ContextMemberReference member, DataCache dataCache, SQLWarnings warnings, CallerController callerController) throws ContextException {
    if (member == null) {
      throw new IllegalArgumentException("member is null");
    }
    List<Context> contexts = cd.getContexts(Server.getContextManager(), callerController);
    for (Context context : contexts) {
      TableFormat rf = extractTableFormat(context, member, dataCache, warnings, callerController);
      if (rf == null)
        continue;
      if (rf.getMaxRecords() != 1 || rf.getMinRecords() != 1)
        return false;
    }
    return true; 
  }
  
  /**
   * Merges the member's fields from all matched contexts into one map keyed by field name. The
   * LinkedHashMap keeps names in the order first seen, and each set holds at most one FieldFormat
   * per field type.
   */
  public static Map<String, Set<FieldFormat>> getFieldDefinitions(ContextDescriptor cd, ContextMemberReference member, DataCache dataCache, SQLWarnings warnings, CallerController callerController) throws ContextException {
    if (member == null) {
      throw new IllegalArgumentException("member is null");
    }
    List<Context> contexts = cd.getContexts(Server.getContextManager(), callerController);
    LinkedHashMap<String, Set<FieldFormat>> varDefs = new LinkedHashMap<String, Set<FieldFormat>>();
    for (Context context : contexts) {
      TableFormat rf = extractTableFormat(context, member, dataCache, warnings, callerController);
      if (rf == null)
        continue;
      extractFieldFormats(varDefs, rf);
    }
    return varDefs;
  }

  private static TableFormat extractTableFormat(Context context, ContextMemberReference member, DataCache dataCache, SQLWarnings warnings, CallerController callerController) {
    TableFormat rf;
    // The kind of reference decides the lookup: a FunctionMemberReference uses the function's
    // output format, and any other reference is treated as a variable.
    boolean isFunction = member instanceof FunctionMemberReference;
    if (isFunction) {
      FunctionDefinition fDef = context.getFunctionDefinition(member.getName());
      if (fDef == null) {
        if (warnings != null) {
          SQLWarning warning = new SQLWarning(Cres.get().getString("conFuncNotAvail") + member.getName(), SQLWarning.Type.MISSING_CONTEXT_MEMBER, context.getPath());
          warnings.addWarning(warning);
        }
        return null;
      }
      rf = fDef.getOutputFormat();
    } else {
      VariableDefinition varDef = context.getVariableDefinition(member.getName());
      if (varDef == null) {
        if (warnings != null) {
          SQLWarning warning = new SQLWarning(Cres.get().getString("conVarNotAvail") + member.getName(), SQLWarning.Type.MISSING_CONTEXT_MEMBER, context.getPath());
          warnings.addWarning(warning);
        }
        return null;
      }
      rf = varDef.getFormat();
    }
    // A definition that exists but declares no format means the format is only known from real
    // data, so the member is read.
    if (rf == null) {
      rf = getDynamicFormat(member, dataCache, warnings, callerController, isFunction, context);
    }
    return rf;
  }

  private static TableFormat getDynamicFormat(ContextMemberReference member, DataCache dataCache, SQLWarnings warnings, CallerController callerController, boolean isFunction, Context context) {
    TableFormat rf = null;
    // A cached table's format is only a starting value: the member is still read below, and fresh
    // data replaces both the format and the cache entry.
    if (dataCache.get(context.getPath(), member) != null) {
      rf = dataCache.get(context.getPath(), member).getFormat();
    }
    DataTable data = null;
    try {
      if (isFunction) {
        FunctionMemberReference fRef = (FunctionMemberReference) member;
        data = callFunction(context, member.getName(), fRef.getParameters(), callerController);
      } else {
        if (context.getVariableDefinition(member.getName()) != null) // getter is
          // available
          data = context.getVariable(member.getName(), callerController);
      }
    } catch (Exception ex) {
      // Any getter or function failure becomes a warning carrying its cause, so resolution goes on
      // for the remaining contexts.
      if (warnings != null) {
        SQLWarning warning = new SQLWarning(Lsres.get().getString("sqlWarnGetterException") + member.getName(), SQLWarning.Type.GETTER_EXCEPTION, context.getPath());
        warning.setCause(ex);
        warnings.addWarning(warning);
      }
    }
    // Without data, rf keeps the cached format if there was one, otherwise null, and callers then
    // skip this context.
    if (data != null) {
      rf = data.getFormat();
      dataCache.put(context.getPath(), member, data);
    } else if (warnings != null) {
      SQLWarning warning = new SQLWarning(Lsres.get().getString("sqlWarnFormatNotAvail") + member.getName(), SQLWarning.Type.CONTEXT_STATE, context.getPath());
      warnings.addWarning(warning);
    }
    return rf;
  }

  private static void extractFieldFormats(LinkedHashMap<String, Set<FieldFormat>> varDefs, TableFormat rf) {
    if (rf == null) {
      logger.debug("Found dynamic table format - skipping now");
      return;
    }
    List<FieldFormat> fieldFormats = rf.getFields();
    for (FieldFormat ff : fieldFormats) {
      Set<FieldFormat> ffs;
      if (varDefs.containsKey(ff.getName())) {
        ffs = varDefs.get(ff.getName());
      } else {
        ffs = new HashSet<FieldFormat>();
        varDefs.put(ff.getName(), ffs);
      }
      // Formats are deduplicated by type, not by equals. If contexts A and B both define "name" as
      // a string, only A's FieldFormat is kept. If B defines it as an integer, a second entry is
      // added under "name".
      boolean isNewFormat = true;
      for (FieldFormat existingFieldFormat : ffs) {
        if (existingFieldFormat.getType() == ff.getType()) {
          isNewFormat = false;
          break;
        }
      }
      if (isNewFormat) {
        ffs.add(ff);
      } // else another FieldFormat with the same name and type has already
      // been processed, so skip it
    }
  }

  /**
   * Aliases match ignoring case, the first matching descriptor wins, and null means no descriptor
   * has that alias.
   */
  public static ContextDescriptor getContextDescriptorByAlias(String alias, List<ContextDescriptor> descriptors) {
    for (ContextDescriptor cd : descriptors) {
      if (alias.equalsIgnoreCase(cd.getAlias()))
        return cd;
    }
    return null;
  }

  /**
   * Member names match ignoring case, with the first match returned, or null when the descriptor
   * has none.
   */
  public static ContextMemberReference getMemberByName(String memberName, ContextDescriptor cd) {
    for (ContextMemberReference member : cd.getMembers()) {
      if (memberName.equalsIgnoreCase(member.getName()))
        return member;
    }
    return null;
  }
  
  /**
   * Scans the definitions visible to this caller controller and returns the first whose name
   * matches ignoring case, or null.
   */
  public static VariableDefinition getVariableDefByName(CallerController callerController, String memberName, Context context) {
    VariableDefinition varDef = null;
    List<VariableDefinition> varDefs =  context.getVariableDefinitions(callerController);
    for (VariableDefinition currVarDef: varDefs) {
      if (memberName.equalsIgnoreCase(currVarDef.getName())) {
        varDef = currVarDef;
        break;
      }
    }
    return varDef;
  }
  
  /**
   * Returns null when the context has no function by that name. The params are built into a table
   * against the function's input format. Errors while building it are rethrown as ContextException
   * with the cause kept, while errors from the call itself pass through unchanged.
   */
  public static DataTable callFunction(Context context, String name, List params, CallerController cc) throws ContextException {
    DataTable data = null;
    FunctionDefinition fd = context.getFunctionDefinition(name);
    if (fd != null) {
      DataTable fp;
      try {
        fp = DataTableConstruction.constructTable(params, fd.getInputFormat(), new Evaluator(Server.getContextManager(), cc), null);
      } catch (Exception ex) {
        throw new ContextException(ex.getMessage(), ex);
      }
      data = context.callFunction(name, cc, fp);
    }
    return data;
  }

  /**
   * True when the member's declared format is null, meaning its format can only come from data.
   * The member must be defined in the context.
   */
  public static boolean isNullFormat(Context context, String memberName, boolean isFunction) {
    if (isFunction) {
      FunctionDefinition fDef = context.getFunctionDefinition(memberName);
      return fDef.getOutputFormat() == null;
    } else {
      VariableDefinition vDef = context.getVariableDefinition(memberName);
      return vDef.getFormat() == null;
    }
  }
  
}
