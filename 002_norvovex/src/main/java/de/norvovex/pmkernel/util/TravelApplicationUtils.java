/*
 * Encodes the travel application workflow as two static tables, filled once in the static
 * initializer, that map an origin status to the set of allowed target statuses. One table lists
 * the permitted status changes, the other the changes that need a comment. Both public methods
 * answer with the same set lookup.
 */
package de.norvovex.pmkernel.util;

import de.norvovex.pmkernel2.constants.TravelApplicationStatus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Helper class for travel application status transitions.
 */
public class TravelApplicationUtils {

  /**
   * Each origin/target pair listed here is also a permitted pair in transitions.
   */
  private static final Map commentRequirements = new HashMap();
  /**
   * CHECKED_AND_CONFIRMED and CHECKED_BUT_REJECTED can only go back to UNCHECKED.
   */
  private static final Map transitions = new HashMap();

  static {
    Set targets;
    
    targets = new HashSet();
    targets.add(TravelApplicationStatus.APPLIED_FOR_CLEARANCE);
    targets.add(TravelApplicationStatus.CHECKING);
    transitions.put(TravelApplicationStatus.UNCHECKED, targets);

    targets = new HashSet();
    targets.add(TravelApplicationStatus.UNCHECKED);
    targets.add(TravelApplicationStatus.CHECKING);
    transitions.put(TravelApplicationStatus.APPLIED_FOR_CLEARANCE, targets);

    targets = new HashSet();
    targets.add(TravelApplicationStatus.UNCHECKED);
    targets.add(TravelApplicationStatus.CLEARED);
    targets.add(TravelApplicationStatus.CHECKED_BUT_REJECTED);
    transitions.put(TravelApplicationStatus.CHECKING, targets);

    targets = new HashSet();
    targets.add(TravelApplicationStatus.CHECKED_AND_CONFIRMED);
    targets.add(TravelApplicationStatus.CHECKED_BUT_REJECTED);
    transitions.put(TravelApplicationStatus.CLEARED, targets);

    targets = new HashSet();
    targets.add(TravelApplicationStatus.UNCHECKED);
    transitions.put(TravelApplicationStatus.CHECKED_AND_CONFIRMED, targets);

    targets = new HashSet();
    targets.add(TravelApplicationStatus.UNCHECKED);
    transitions.put(TravelApplicationStatus.CHECKED_BUT_REJECTED, targets);

    
    targets = new HashSet();
    targets.add(TravelApplicationStatus.CHECKING);
    commentRequirements.put(TravelApplicationStatus.UNCHECKED, targets);

    targets = new HashSet();
    targets.add(TravelApplicationStatus.UNCHECKED);
    targets.add(TravelApplicationStatus.CHECKED_BUT_REJECTED);
    commentRequirements.put(TravelApplicationStatus.CHECKING, targets);

    targets = new HashSet();
    targets.add(TravelApplicationStatus.CHECKED_BUT_REJECTED);    
    commentRequirements.put(TravelApplicationStatus.CLEARED, targets);

  }
  
  
  public static boolean isTransitionPossible(TravelApplicationStatus origin, TravelApplicationStatus target) {
    return isTransitionPossible(origin, target, transitions);
  }

  
  /**
   * Reuses the transition lookup on the comment table; a pair that is not a transition at all also
   * yields false.
   */
  public static boolean isCommentRequired(TravelApplicationStatus origin, TravelApplicationStatus target) {
    return isTransitionPossible(origin, target, commentRequirements);
  }

  
  /**
   * An origin with no entry, including null, has no targets and returns false. For example,
   * CLEARED to UNCHECKED is false because CLEARED's set holds only CHECKED_AND_CONFIRMED and
   * CHECKED_BUT_REJECTED.
   */
  private static boolean isTransitionPossible(TravelApplicationStatus origin, TravelApplicationStatus target, Map transitions) {
    Set targets = (Set) transitions.get(origin);
    if (targets == null) return false;
    return targets.contains(target);
  }
  
  
}
