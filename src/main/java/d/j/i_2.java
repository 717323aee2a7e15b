package d.j;

/**
 * The interface that app.ui.BackPressOwner extends; none of its members is called.
 */
public interface i_2 {
}
