package colorfilter;

/**
 * A final, concrete filter that takes all its behavior from BaseLutMapFilter.
 */
public final class LutMapFilter extends BaseLutMapFilter {
}
