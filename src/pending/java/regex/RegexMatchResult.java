/*
 * Result of one regex match: its groups, the match that follows it, and a group's range.
 */
package regex;

import java.util.List;

import ranges.CodePointRange;

public interface RegexMatchResult {
  List getGroups();

  RegexMatchResult next();

  CodePointRange getGroupRange();
}
