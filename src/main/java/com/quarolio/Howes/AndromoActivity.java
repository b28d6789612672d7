package com.quarolio.Howes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base page: onCreate sets the content through the setContentView() hook, then sets up the
 * theme's action bar, with Up for detail pages and pages whose parent is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView();

		if (isToolbarEnabled())
		{
			ActionBar actionBar = getSupportActionBar();

			if (actionBar != null)
			{
				boolean showUp = isDetailActivity() || isParentReachable();

				actionBar.a();
				actionBar.b();
				actionBar.a(showUp);
				actionBar.b(showUp);
			}
		}

		// No page swatch is known here: -1 leaves both colours to the page's defaults.
		onToolbarSwatchReady(-1, -1);
	}

	/**
	 * Sets the page's content view.
	 */
	protected abstract void setContentView();

	/**
	 * Sets the page title and the action bar's title.
	 */
	protected void setToolbarTitle(int resId)
	{
		setTitle(resId);

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null)
		{
			actionBar.a(resId);
		}
	}

	protected String getActivityTypeForAnalytics()
	{
		return getClass().getSimpleName();
	}

	/**
	 * True when the page leaves its window colour to the base page; false when the page colours
	 * itself in onToolbarSwatchReady.
	 */
	protected boolean getHandleCustomWindowColor()
	{
		return true;
	}

	/**
	 * Relative class names (without the package) of the parent page; the first one is opened by Up.
	 * Null when the page has no parent.
	 */
	public String[] getParentClassNamesArray()
	{
		return null;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * True when Up opens the parent page; otherwise Up only closes this page.
	 */
	protected boolean isParentReachable()
	{
		return false;
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Called once the page's colours are known; -1 stands for no colour.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
	}

	/**
	 * The page's menu is inflated already; the base page adds no options of its own. The menu is
	 * shown when showMenu is true.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showMenu)
	{
		return super.onCreateOptionsMenu(menu) && showMenu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			//  Up: open the parent page when it is reachable, then close this page
			String[] classNames = getParentClassNamesArray();

			if ((isParentReachable()) && (classNames != null) && (classNames.length > 0))
			{
				Intent intent = new Intent();
				intent.setClassName(this, getPackageName() + "." + classNames[0]);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}

			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public static class ThemeHelper
	{
		/**
		 * True when the app's theme is the named one (R.string.theme_name).
		 */
		public boolean isTheme(Context context, String name)
		{
			return context.getString(R.string.theme_name).equals(name);
		}
	}
}
