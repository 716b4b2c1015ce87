/*
 * Shows a side menu of ten fixed entries, each with a name and an image. Tapping an entry passes
 * its type to listener, and tapping the overlay hides the fragment.
 */
package com.pelrevex.battle.fragments.game.menu;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrevex.battle.R;
import com.pelrevex.battle.model.MenuModel;

import java.util.ArrayList;

public class BMenuFragment extends Fragment {

    private ListView list;
    private View overlay;
    private ArrayList<MenuModel> menuItems = new ArrayList<MenuModel>();

    /**
     * May be null. Taps on entries are then ignored.
     */
    public BMenuListener listener;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.f_menu, container, false);

        // The order of these adds is the display order, and the click handler maps a position back
        // to its type through this same list, filled anew with each view.
        menuItems.clear();
        menuItems.add(new MenuModel(MenuModel.MenuType.MAP));
        menuItems.add(new MenuModel(MenuModel.MenuType.CHECKIN));
        menuItems.add(new MenuModel(MenuModel.MenuType.CAMP));
        menuItems.add(new MenuModel(MenuModel.MenuType.NEWSFEED));
        menuItems.add(new MenuModel(MenuModel.MenuType.RANKING));
        menuItems.add(new MenuModel(MenuModel.MenuType.MARKET));
        menuItems.add(new MenuModel(MenuModel.MenuType.PROFILE));
        menuItems.add(new MenuModel(MenuModel.MenuType.OPTIONS));
        menuItems.add(new MenuModel(MenuModel.MenuType.HELP));
        menuItems.add(new MenuModel(MenuModel.MenuType.SEARCH));

        list = (ListView) v.findViewById(R.id.listView);
        // Rows come from the getView override below, which fills menu_name and menu_image in each
        // cell from menuItems.
        list.setAdapter(
                new ArrayAdapter<MenuModel>(
                        getActivity(),
                        R.layout.v_menu_cell,
                        R.id.listView,
                        menuItems
                ) {
                    @Override
                    public View getView(int position, View v, ViewGroup parent) {
                        if (v == null) {
                            // Inflates with the inflater captured from onCreateView and no parent,
                            // only when no recycled row is offered.
                            v = inflater.inflate(R.layout.v_menu_cell, null);
                        }

                        MenuModel m = menuItems.get(position);

                        TextView tv = (TextView) v.findViewById(R.id.menu_name);
                        tv.setText(m.name);

                        ImageView img = (ImageView) v.findViewById(R.id.menu_image);
                        img.setImageBitmap(m.image);

                        return v;
                    }
                }
        );

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // The position indexes menuItems directly, so it matches the order of the adds
                    // above.
                    listener.onMenuClicked(menuItems.get(position).type);
                }
            }
        });

        overlay = v.findViewById(R.id.overlay);
        overlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides the fragment rather than removing it. The fragment and its view stay in
                // place and can be shown again without being rebuilt.
                FragmentTransaction t = getFragmentManager().beginTransaction();
                t.hide(BMenuFragment.this);
                t.commit();
            }
        });
    	return v;
    }
}
