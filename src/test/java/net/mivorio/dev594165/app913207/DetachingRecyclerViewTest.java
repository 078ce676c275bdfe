package net.mivorio.dev594165.app913207;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {

    @Test
    public void dropsItsAdapterWhenTheActivityGoesAway() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        DetachingRecyclerView recycler = new DetachingRecyclerView(controller.get());
        recycler.setLayoutManager(new LinearLayoutManager(controller.get()));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        controller.get().setContentView(recycler);
        assertNotNull(recycler.getAdapter());

        controller.pause().stop().destroy();

        assertNull(recycler.getAdapter());
    }
}
