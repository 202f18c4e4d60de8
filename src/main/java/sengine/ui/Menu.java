package sengine.ui;

import sengine.Entity;
import sengine.Universe;

/**
 * A menu is the base of UI in SEngine.<br>
 * It is just a special root in the entity hierarchy.<br>
 * All UI elements are 2d and are constructed relative to the menu(viewport).
 */
public class Menu<V extends Universe> extends Entity<V>
{
    protected MenuHandler<V, Menu<V>> handler;
    public final UIElement.Viewport viewport = new UIElement.Viewport();

    {
        // The viewport becomes this menu's child, so UI elements built on it live in the menu's
        // hierarchy.
        viewport.attach(this);
        inputEnabled = true;
    }

    public void setHandler(MenuHandler handler)
    {
	this.handler = handler;
    }

    /**
     * The handler hears when the menu joins the running tree.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Entity<?> parent, int index)
    {
	boolean wasAttached = isEffectivelyAttached();
	super.attach(parent, index);
	if (handler != null && !wasAttached && isEffectivelyAttached())
		handler.onDoneAttached(this, (V) getUniverse());
    }

    /**
     * The handler hears when the menu leaves the running tree.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void detach()
    {
	V universe = isEffectivelyAttached() ? (V) getUniverse() : null;
	super.detach();
	if (handler != null && universe != null)
		handler.onDoneDetached(this, universe);
    }

    /**
     * Menu has no end animation, so it detaches at once.
     */
    public void detachWithAnim()
    {
	detach();
    }

    public interface MenuHandler<V extends Universe, T extends Menu<V>>
    {
	void onDoneAttached(T menu, V universe);

	void onDoneDetached(T menu, V universe);
    }
}
