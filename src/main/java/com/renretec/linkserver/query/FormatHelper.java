/*
 * Merges the formats of several DB query columns into one field format, and builds table formats
 * from encoded strings. mergeFormats settles one type across all inputs. It then folds flags,
 * selection values, default, texts, validators and editor from the inputs that share the first
 * name, using identity sentinels to mark conflicting defaults and editors.
 */
package com.renretec.linkserver.query;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.datatable.validator.FieldValidator;
import com.renretec.aggregate.common.util.StringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contains auxiliary methods that help with different aspects of query
 * formatting.
 */
public abstract class FormatHelper {

  /**
   * Merges formats of a number of DB query columns into one.
   */
  public static FieldFormat mergeFormats(String targetName, final Collection<FieldFormat> ffs) {
    String name = null;
    Character type = null;
    boolean nullable = true, readonly = false, hidden = false, extendableSelectionValues = true;
    Map<Object, String> selectionValues = null;
    Object defaultValue = null;

    // A hack to detect situations when no default value available
    final Object NO_DEFAULT_VALUE = new String();

    Set<String> descriptions = new LinkedHashSet<String>(), helps = new LinkedHashSet<String>();
    List<FieldValidator> validators = null;
    String editor = null;

    // A hack to detect the moment when no editor should be used
    final String NO_EDITOR = new String();

    // The type is agreed over every format, including those skipped below for a different name;
    // any mismatch falls back to 'S', so types 'I' and 'L' merge to 'S'.
    for (FieldFormat ff : ffs) {
      if (type == null) {
        type = ff.getType();
      } else if (!type.equals(ff.getType())) {
        type = 'S';
      }
    }

    for (FieldFormat ff : ffs) {
      // The first format fixes the name; later ones are folded in only when their name equals it
      // ignoring case, so formats with other names contribute nothing but their type.
      if (name == null) {
        name = ff.getName();
      } else if (!name.equalsIgnoreCase(ff.getName())) {
        continue;
      }

      // The field is nullable and extendable only if every merged format is, while readonly and
      // hidden spread from any single one.
      nullable = nullable && ff.isNullable();
      readonly = readonly || ff.isReadonly(); // Readonly IF at least one READONLY
      hidden = hidden || ff.isHidden(); // Hidden IF at least one HIDDEN
      extendableSelectionValues = extendableSelectionValues && ff.isExtendableSelectionValues();

      if (selectionValues == null) {
        selectionValues = ff.getSelectionValues();
      } else if (!selectionValues.equals(ff.getSelectionValues())) {
        // Differing selection values are united into the map taken from the first format, and the
        // merged field becomes readonly.
        if (ff.getSelectionValues() != null) {
          selectionValues.putAll(ff.getSelectionValues());
        }
        readonly = true;
      }

      if (defaultValue == null) {
        // Until a non-null default is found, each format's copy is adopted; after that, any
        // default not equal to it, null included, marks a conflict.
        defaultValue = ff.getDefaultValueCopy();
      } else if (!defaultValue.equals(ff.getDefaultValue())) {
        defaultValue = NO_DEFAULT_VALUE;
      }

      descriptions.add(ff.getDescription());
      helps.add(ff.getHelp());

      if (validators == null) {
        validators = ff.getValidators();
      } else if (!validators.equals(ff.getValidators())) {
        validators = Collections.emptyList();
      }

      if (editor == null) {
        editor = ff.getEditor();
      } else if (!editor.equals(ff.getEditor())) {
        editor = NO_EDITOR;
      }
    }

    // Only when no format supplied a name, as with an empty collection, is there nothing to merge.
    if (name == null) {
      return null;
    }

    // Insertion-ordered sets drop duplicates before joining, so repeated descriptions or helps
    // appear once, in first-seen order.
    String description = StringUtils.print(descriptions, ", ", true);
    String help = StringUtils.print(helps, ", ", true);

    if (targetName == null) {
      targetName = name;
    }

    FieldFormat ff = FieldFormat.create(targetName, type);
    ff.setNullable(nullable);
    ff.setReadonly(readonly);
    ff.setHidden(hidden);
    ff.setExtendableSelectionValues(extendableSelectionValues);
    
    // Default default value if no common, but null value is not possible
    try{
      // With conflicting defaults, a nullable field gets null; otherwise it keeps the default that
      // FieldFormat.create gave its type. A default that cannot be set is only logged.
      ff.setDefault(defaultValue == NO_DEFAULT_VALUE ? (nullable ? null : ff.getDefaultValueCopy()) : defaultValue);
    }catch (Exception ex){
      Log.QUERIES.warn("Field "+ff.toString()+" seems to have different types, conflict during merge", ex);
    }
    ff.setSelectionValues(selectionValues);

    // An empty merged description falls back to the merged name, not the target name.
    if ((description != null) && (description.length() != 0)) {
      ff.setDescription(description);
    } else {
      ff.setDescription(name);
    }

    ff.setHelp(help);
    ff.setValidators(validators);

    if (editor != NO_EDITOR) {
      ff.setEditor(editor);
    }

    return ff;
  }

  /**
   * Creates a table format for the specified source string.
   */
  public static TableFormat createOutputFormat(final String source) {
    // A null or empty source yields no format.
    if ((source == null) || (source.length() == 0)) {
      return null;
    }

    return new TableFormat(source, new ClassicEncodingSettings(true));
  }
}
