/*
 * Thin static helpers over java.util.regex: they find the next match as a RegexMatchResult and
 * turn a whole match or one group into a CodePointRange through RangeFactory.until.
 */
package regex;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;

import ranges.CodePointRange;
import ranges.RangeFactory;

public abstract class RegexKt {
   public static final RegexMatchResult findNextMatch(Matcher receiver,
           int start, CharSequence input) {
      return findMatch(receiver, start, input);
   }

   public static final CodePointRange getMatchRange(MatchResult receiver) {
      return getRange(receiver);
   }

   public static final CodePointRange getGroupRange(MatchResult receiver,
           int index) {
      return getGroupRangeAt(receiver, index);
   }

   private static final RegexMatchResult findMatch(Matcher matcher,
           int start, CharSequence input) {
      // find(start) resets the matcher before it searches and throws IndexOutOfBoundsException
      // when start is negative or past the matcher's input length; when nothing matches, the
      // result is null.
      return matcher.find(start) ? new MatcherMatchResult(matcher, input) : null;
   }

   private static final CodePointRange getRange(MatchResult result) {
      return RangeFactory.until(result.start(), result.end());
   }

   private static final CodePointRange getGroupRangeAt(MatchResult result,
           int index) {
      return RangeFactory.until(result.start(index), result.end(index));
   }
}
