package iaik.pki.pathvalidation;

/**
 * A node of the valid policy tree built during path validation.
 */
public interface PolicyNode {
}
