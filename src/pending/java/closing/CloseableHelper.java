/*
 * Package-private abstract class over HelperFacade with no members of its own.
 */
package closing;

abstract class CloseableHelper extends HelperFacade {
}
