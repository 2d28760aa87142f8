/*
 * Empty abstract class over BaseFacade that adds no members.
 */
package closing;

public abstract class CloseableBase extends BaseFacade {

}
