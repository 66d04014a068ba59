/*
 * Defines the record format for user account settings, plus checks and permission building that go
 * with it. A static block fills FORMAT once, when the class loads, and builds the name and
 * password fields from the same length constants that checkUsername and checkPassword test. The
 * check methods return a localized message on failure and null on success. getDefaultPermissions
 * reads two tables from the "config" context and turns them, with some fixed entries, into a
 * permissions table for one user.
 */
package com.renretec.linkserver.user;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Countries;
import com.renretec.aggregate.common.data.Locales;
import com.renretec.aggregate.common.data.TimeZones;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.security.Permission;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.security.DefaultPermission;

import java.util.GregorianCalendar;
import java.util.Locale;

public class UserUtils
{
  
  /**
   * checkUsername accepts 2 through 32 characters, and the same values are written into the name
   * field's descriptor in FORMAT.
   */
  public static final int MIN_USERNAME_LEN = 2;
  public static final int MAX_USERNAME_LEN = 32;
  
  /**
   * These bounds are used the same way by checkPassword and the password descriptor: 3 characters
   * are rejected, while 4 and 32 pass.
   */
  public static final int MIN_PASSWORD_LEN = 4;
  public static final int MAX_PASSWORD_LEN = 32;
  
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  
  public static final String PATTERN_USERNAME = "\\w*";
  public static final String PATTERN_PASSWORD = "\\p{Graph}*";
  public static final String PATTERN_EMAIL = "\\A([_a-z0-9\\.\\-]+@[_a-z0-9\\-]+\\.[_a-z0-9\\.]+)\\Z";

  /**
   * This runs once at class load, so each descriptor holds the localized display names that the
   * resource bundles return at that moment.
   */
  static
  {
    FORMAT.addField(FieldFormat.create("<name><S><F=RC><V=<L=" + MIN_USERNAME_LEN + " " + MAX_USERNAME_LEN + ">><D=" + Cres.get().getString("username") + ">"));
    
    FORMAT.addField(FieldFormat.create("<firstname><S><F=NC><D=" + Lsres.get().getString("userFirstName") + ">"));
    FORMAT.addField(FieldFormat.create("<lastname><S><F=NC><D=" + Lsres.get().getString("userLastName") + ">"));
    FORMAT.addField(FieldFormat.create("<password><S><F=C><V=<L=" + MIN_PASSWORD_LEN + " " + MAX_PASSWORD_LEN + ">><D=" + Cres.get().getString("password") + "><E="
        + "password" + ">"));
    
    FieldFormat ff = FieldFormat.create("<country><I><D=" + Cres.get().getString("country") + ">");
    ff.setSelectionValues(Countries.getSelectionValues());
    FORMAT.addField(ff);
    
    FORMAT.addField(FieldFormat.create("<region><S><F=N><D=" + Lsres.get().getString("userRegion") + ">"));
    FORMAT.addField(FieldFormat.create("<zip><S><F=N><D=" + Lsres.get().getString("userZipCode") + ">"));
    FORMAT.addField(FieldFormat.create("<city><S><F=N><D=" + Cres.get().getString("city") + ">"));
    FORMAT.addField(FieldFormat.create("<address1><S><F=N><D=" + Lsres.get().getString("userAddress1") + ">"));
    FORMAT.addField(FieldFormat.create("<address2><S><F=N><D=" + Lsres.get().getString("userAddress2") + ">"));
    FORMAT.addField(FieldFormat.create("<comments><S><F=N><D=" + Lsres.get().getString("userComments") + ">"));
    
    FORMAT.addField(FieldFormat.create("<company><S><F=N><D=" + Lsres.get().getString("userCompany") + ">"));
    FORMAT.addField(FieldFormat.create("<department><S><F=N><D=" + Lsres.get().getString("userDepartment") + ">"));
    
    FORMAT.addField(FieldFormat.create("<email><S><F=NC><D=" + Lsres.get().getString("userEmail") + "><V=<R=" + "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[_A-Za-z0-9-]+)^^" +
        Lsres.get().getString("userEmailNotValid") + ">>"));

    FORMAT.addField(FieldFormat.create("<phone><S><F=NC><D=" + Lsres.get().getString("userPhone") + ">"));
    FORMAT.addField(FieldFormat.create("<fax><S><F=NC><D=" + Lsres.get().getString("userFax") + ">"));

    ff = FieldFormat.create("<timezone><S><F=N><D=" + Cres.get().getString("timezone") + ">");
    ff.setSelectionValues(TimeZones.getSelectionValues(true));
    FORMAT.addField(ff);
    
    ff = FieldFormat.create("<locale><S><A=" + Locale.ENGLISH.getLanguage() + "><D=" + Lsres.get().getString("userPreferredLanguage") + ">");
    ff.setSelectionValues(Locales.getSelectionValues());
    FORMAT.addField(ff);

    FORMAT.addField(FieldFormat.create("<datepattern><S><A=dd.MM.yyyy><D=" + Lsres.get().getString("userDatePattern") + "><V=<L=1 " + Integer.MAX_VALUE + ">>"));
    FORMAT.addField(FieldFormat.create("<timepattern><S><A=HH:mm:ss><D=" + Lsres.get().getString("userTimePattern") + "><V=<L=1 " + Integer.MAX_VALUE + ">>"));

    // The default is the MONDAY constant, and only two choices are offered, Sunday and Monday,
    // keyed by the same calendar constants.
    ff = FieldFormat.create("<weekStart><I><A=" + GregorianCalendar.MONDAY + "><D=" + Lsres.get().getString("userWeekStartDay") + ">");
    ff.addSelectionValue(GregorianCalendar.SUNDAY, Cres.get().getString("daySunday"));
    ff.addSelectionValue(GregorianCalendar.MONDAY, Cres.get().getString("dayMonday"));
    FORMAT.addField(ff);

  }
  
  /**
   * Length is tested before characters, so "a" gets the too-short message. "ab-c" passes the
   * length test but fails because '-' is not a word character. A null argument throws
   * NullPointerException at the first length call.
   */
  public static String checkUsername(String username)
  {
    if (username.length() < MIN_USERNAME_LEN)
      return Lsres.get().getString("userUsernameTooShort");
    if (username.length() > MAX_USERNAME_LEN)
      return Lsres.get().getString("userUsernameTooLong");
    
    if (!username.matches(PATTERN_USERNAME))
      return Lsres.get().getString("userUsernameContainsInvalidChars");
    
    return null;
  }
  
  /**
   * This has the same contract as checkUsername, but only length is tested: "abc" is too short,
   * "abcd" passes, and any characters are accepted.
   */
  public static String checkPassword(String password)
  {
    if (password.length() < MIN_PASSWORD_LEN)
      return Lsres.get().getString("userPasswordTooShort");
    if (password.length() > MAX_PASSWORD_LEN)
      return Lsres.get().getString("userPasswordTooLong");

    return null;
  }
  
  /**
   * ownResourcesLevel goes to default patterns that contain "%" (filled with the username), to the
   * user's own context and to "*". adminResourcesLevel goes to the same patterns filled with
   * "admin", and globalResourcesLevel goes to patterns without "%". A disabled default entry is
   * still added, but with an empty level. Any invalid additional entry aborts the whole call with
   * a ContextException that names the bad type or mask.
   */
  public static DataTable getDefaultPermissions(String username, String ownResourcesLevel, String adminResourcesLevel, String globalResourcesLevel) throws ContextException
  {
    Context configContext = Server.getContextManager().get("config", Server.getCallerController());
    
    DataTable additional = configContext.getVariable("additionalPermissions", Server.getCallerController());
    
    Permissions perms = new Permissions();
    
    for (DataRecord rec : additional)
    {
      String type = rec.getString("type");
      
      // The type is checked before the mask is expanded, so a bad type is reported even when the
      // mask is also bad.
      if (!Server.getPermissionChecker().isValid(type))
        throw new ContextException(Lsres.get().getString("userInvalidPerms") + type);
      
      String mask = rec.getString("mask");
      
      // "%" in a mask stands for the user's name
      mask = mask.replace("%", username);
      
      if (!ContextUtils.isValidContextMask(mask))
        throw new ContextException(Lsres.get().getString("userInvalidPerms") + mask);
      
      Permission perm = new Permission(mask, type);
      
      perms.add(perm);
    }
    
    DataTable def = configContext.getVariable("defaultPermissions", Server.getCallerController());
    
    for (DataRecord rec : def)
    {
      DefaultPermission permission = new DefaultPermission(rec);
      
      // In the first pass only user-specific patterns are used: a pattern "x.%" for user "bob"
      // becomes "x.bob", with ownResourcesLevel when enabled.
      if (!permission.getPattern().contains("%"))
        continue;

      String path = permission.getPattern().replace("%", username);
      perms.add(new Permission(path, permission.isEnabled() ? ownResourcesLevel : ""));
    }

    // The second pass fills the same patterns with "admin" instead, so "x.%" yields "x.admin" at
    // adminResourcesLevel.
    for (DataRecord rec : def)
    {
      DefaultPermission permission = new DefaultPermission(rec);
      
      if (!permission.getPattern().contains("%"))
        continue;

      String path = permission.getPattern().replace("%", "admin");
      perms.add(new Permission(path, permission.isEnabled() ? adminResourcesLevel : ""));
    }
    
    // The third pass takes patterns without "%" literally and gives them globalResourcesLevel.
    for (DataRecord rec : def)
    {
      DefaultPermission permission = new DefaultPermission(rec);
      
      if (permission.getPattern().contains("%"))
        continue;

      String path = permission.getPattern();
      perms.add(new Permission(path, permission.isEnabled() ? globalResourcesLevel : ""));
    }

    // After the configured entries come three fixed ones: the user's own context at
    // ownResourcesLevel, the wildcard built from "users" and "*" with an empty level, and finally
    // "*" at ownResourcesLevel.
    perms.add(new Permission(ContextUtils.userContextPath(username), ownResourcesLevel));
    perms.add(new Permission(ContextUtils.createName(new String[]{"users", "*"}), ""));
    
    perms.add(new Permission("*", ownResourcesLevel));
    
    // Each permission becomes one row, context then level, in the layout of
    // UserContext.VFT_PERMISSIONS.
    DataTable res = new DataTable(UserContext.VFT_PERMISSIONS);
    
    for (Permission p : perms)
      res.addRecord().addString(p.getContext()).addString(p.getLevel());
    
    return res;
  }
  
}
