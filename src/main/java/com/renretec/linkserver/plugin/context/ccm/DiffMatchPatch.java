/*
 * Adapter that keeps the method names and nested Diff and Patch types of the classic
 * diff-match-patch API, while all work is done by one instance of the library class. Each public
 * method unwraps its list of wrappers into the library's own objects, calls the matching library
 * method, and wraps any result again. The wrappers hold the library objects by reference, so no
 * text is copied between the two forms. The list from diff_main feeds diff_cleanupSemantic,
 * diff_prettyHtml and patch_make; the list from patch_make feeds patch_toText.
 */
package com.renretec.linkserver.plugin.context.ccm;

import java.util.LinkedList;

/**
 * Text differences of two configurations: the diff, cleanup, HTML and patch members the CCM code
 * calls, done by the served diff-match-patch library (org.bitbucket.cowwoc.diffmatchpatch).
 */
public class DiffMatchPatch
{
  /**
   * Created once per adapter and used by every method of it.
   */
  private final org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch dmp = new org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch();
  
  /**
   * One piece of a difference: text inserted, deleted or left equal.
   */
  public static class Diff
  {
    private final org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch.Diff diff;
    
    /**
     * Package-private, so outside code gets Diff wrappers only from diff_main or
     * diff_cleanupSemantic.
     */
    Diff(org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch.Diff diff)
    {
      this.diff = diff;
    }
    
    @Override
    public String toString()
    {
      return diff.toString();
    }
  }
  
  /**
   * Changes to make one text into another, with their context.
   */
  public static class Patch
  {
    private final org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch.Patch patch;
    
    /**
     * Package-private like Diff's constructor; patch_make is the only place outside code gets
     * Patch wrappers from.
     */
    Patch(org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch.Patch patch)
    {
      this.patch = patch;
    }
    
    @Override
    public String toString()
    {
      return patch.toString();
    }
  }
  
  public LinkedList<Diff> diff_main(String text1, String text2)
  {
    // The result describes how to turn text1 into text2, as equal, deleted and inserted pieces in
    // text order.
    return wrap(dmp.diffMain(text1, text2));
  }
  
  /**
   * Merges the pieces of the list into ones a reader can follow, in place.
   */
  public void diff_cleanupSemantic(LinkedList<Diff> diffs)
  {
    // The library cleans its own list, so a raw copy is cleaned and then rewrapped into the
    // caller's list. The list object keeps its identity, but its elements become new wrappers, so
    // references to old Diff objects no longer reflect the list.
    LinkedList<org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch.Diff> raw = unwrap(diffs);
    dmp.diffCleanupSemantic(raw);
    diffs.clear();
    diffs.addAll(wrap(raw));
  }
  
  public String diff_prettyHtml(LinkedList<Diff> diffs)
  {
    return dmp.diffPrettyHtml(unwrap(diffs));
  }
  
  public LinkedList<Patch> patch_make(String text1, LinkedList<Diff> diffs)
  {
    LinkedList<Patch> res = new LinkedList<Patch>();
    // patchMake needs the original text along with the diffs to work out each patch's surrounding
    // context.
    for (org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch.Patch each : dmp.patchMake(text1, unwrap(diffs)))
    {
      res.add(new Patch(each));
    }
    return res;
  }
  
  public String patch_toText(LinkedList<Patch> patches)
  {
    LinkedList<org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch.Patch> raw = new LinkedList<org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch.Patch>();
    for (Patch each : patches)
    {
      // The outer class may read the nested class's private field, so no getter is needed.
      raw.add(each.patch);
    }
    return dmp.patchToText(raw);
  }
  
  /**
   * Both helpers keep order and length, one element per element; an empty list gives an empty
   * list.
   */
  private static LinkedList<Diff> wrap(LinkedList<org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch.Diff> raw)
  {
    LinkedList<Diff> res = new LinkedList<Diff>();
    for (org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch.Diff each : raw)
    {
      res.add(new Diff(each));
    }
    return res;
  }
  
  private static LinkedList<org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch.Diff> unwrap(LinkedList<Diff> diffs)
  {
    LinkedList<org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch.Diff> res = new LinkedList<org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch.Diff>();
    for (Diff each : diffs)
    {
      res.add(each.diff);
    }
    return res;
  }
}
