/*
 * Builds on EditableChildrenContext: the constructor passes the child class and the child info
 * format, and buildChild makes each child a CommonTableContext with the given name. buildChild
 * ignores the read-only flag and the type it receives. setupMyself adds the create action and the
 * icon after the parent's setup has run.
 */
package com.renretec.linkserver.commondata;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;

/**
 * A user's common data (users.&lt;user&gt;.common): tables of records the user defines, each a
 * CommonTableContext made by the "create" function from a name and a description and removed by
 * "delete".
 */
public class CommonDataContext extends EditableChildrenContext
{
  public static final String CTX_COMMON = "common";
  
  public static final String FIELD_NAME = "name";
  public static final String FIELD_DESCRIPTION = "description";
  
  /**
   * Child info format, a name and a description in one record; CommonTableContext registers the
   * same format as its own child info.
   */
  public static final TableFormat VFT_CHILD_INFO = new TableFormat(1, 1);
  
  static
  {
    // The name field is checked for length and syntax, and its help warns about renaming.
    FieldFormat ff = FieldFormat.create(FIELD_NAME, 'S', Cres.get().getString("name"), "");
    ff.setHelp(Cres.get().getString("conNameChangeWarning"));
    ff.addValidator(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    VFT_CHILD_INFO.addField(ff);
    
    VFT_CHILD_INFO.addField(FieldFormat.create(FIELD_DESCRIPTION, 'S', Cres.get().getString("description"), ""));
  }
  
  public CommonDataContext()
  {
    super(CTX_COMMON, Lsres.get().getString("cdTable"), CommonTableContext.class, VFT_CHILD_INFO);
    
    setDescription(Lsres.get().getString("cdCommonData"));
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    // The description is set again after the parent's setup, so this text holds after setupMyself
    // as well.
    setDescription(Lsres.get().getString("cdCommonData"));
    
    addCreateAction(true);
    setIconId("st_common_data");
  }
  
  @Override
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type) throws ContextException
  {
    return new CommonTableContext(cname);
  }
}
