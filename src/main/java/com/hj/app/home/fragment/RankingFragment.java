/*
 * Shows a horizontal strip of ranked users above a paged grid of video board entries, and opens a
 * profile dialog when an entry in either one is tapped. Every board load goes through
 * loadBoardPage, whose UI-thread callback fills the grid and then calls loadRanking, so each board
 * reply is followed by a ranking reload. The two loads share two pieces of state. The loading flag
 * blocks next-page requests until the ranking reply clears it. The requests counter makes both
 * callbacks drop replies to any load older than the latest. Tapping a sort or gender tab, the
 * refresh button, swiping down, or the visibility hint after a resume each restarts the grid from
 * page 0.
 */
package com.hj.app.home.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hj.app.api.ApiClient;
import com.hj.app.api.ResponseCallback;
import com.hj.app.common.CommonUtils;
import com.hj.app.dialog.ProfileDialog;
import com.hj.app.home.adapter.LiveListAdapter;
import com.hj.app.home.adapter.RecommendAdapter;
import com.hj.app.model.BoardEntry;
import com.hj.app.model.Gender;
import com.hj.app.model.RankingEntry;
import com.hj.app.model.SortType;
import com.hj.evecams.MyApplication;
import com.kkk.buddycamp.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the ranking adapter's click listener, so taps on the horizontal strip arrive in
 * onItemClick(View, int) below.
 */
public class RankingFragment extends Fragment implements RecommendAdapter.OnItemClickListener {

    private RecyclerView rankingList;
    /**
     * Holds rankingItems; loadRanking refills that same list in place and then notifies this
     * adapter.
     */
    private RecommendAdapter rankingAdapter;
    private ArrayList<RankingEntry> rankingItems;

    //Video board list
    private GridView liveGrid;
    /**
     * Holds boardItems; the board callback appends to that list, or clears it on a refresh, and
     * then notifies this adapter.
     */
    private LiveListAdapter boardAdapter;
    private ArrayList<BoardEntry> boardItems;
    /**
     * The next page number to request. A refresh resets it to 0, and each successful board reply
     * adds one, so page numbers start at 0.
     */
    private int currentPage = 0;
    /**
     * Page count from the server's "total_page". It starts at 1 so the check in onScroll allows
     * page 0 before any reply has come in.
     */
    private int totalPages = 1;
    /**
     * Selects which fixed sort string loadBoardPage sends, and which sort tab updateSortTabs
     * highlights.
     */
    private SortType sortType = SortType.CONNECT;
    /**
     * Selects the sex filter for both the board and the ranking request. onCreateView overwrites
     * this default before anything is loaded.
     */
    private Gender gender = Gender.MAN;
    private boolean loading = false;
    /**
     * Counts board loads; a reply to any but the latest is dropped.
     */
    private int requests = 0;
    /**
     * Set by onResume() and read by setUserVisibleHint(boolean).
     */
    private boolean needsReload = false;


    private SwipeRefreshLayout refreshLayout;

    //Header
    private LinearLayout sortLayout;
    private LinearLayout genderLayout;
    private TextView connectTab;
    private TextView popularityTab;
    private TextView manTab;
    private TextView womenTab;


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_live, container, false);

        // Show the opposite gender by default
        if(MyApplication.getSex().equals("f"))
        {
            gender = Gender.MAN;
        }else{
            gender = Gender.WOMEN;
        }

        //Ranking List
        rankingList = (RecyclerView) view.findViewById(R.id.sv_recom);
        rankingList.setHasFixedSize(true);

        final ImageView arrowIcon = (ImageView) view.findViewById(R.id.iv_arrow);

        // The arrow row collapses or expands the ranking strip and swaps the arrow icon to match.
        // The data stays loaded while the strip is hidden.
        view.findViewById(R.id.rl_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(rankingList.getVisibility() == View.VISIBLE)
                {
                    arrowIcon.setImageResource(R.mipmap.ic_arrow_o);
                    rankingList.setVisibility(View.GONE);


                }else{
                    arrowIcon.setImageResource(R.mipmap.ic_arrow_c);
                    rankingList.setVisibility(View.VISIBLE);


                }
            }
        });

        final ArrayList<Integer> colors = new ArrayList<>();
        colors.add(Color.BLUE);
        colors.add(Color.YELLOW);
        colors.add(Color.MAGENTA);
        colors.add(Color.RED);
        colors.add(Color.BLACK);

        ArrayList<String> names = new ArrayList<>();
        names.add("Horse");
        names.add("Cow");
        names.add("Camel");
        names.add("Sheep");
        names.add("Goat");

        // The ranking strip scrolls sideways in a single row.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        rankingList.setLayoutManager(layoutManager);

        rankingItems = new ArrayList<>();
        rankingAdapter = new RecommendAdapter(getActivity(), rankingItems);
        rankingAdapter.setItemClickListener(this);
        rankingList.setAdapter(rankingAdapter);

        // The refresh button shows the spinner itself, because only a swipe gesture turns it on
        // automatically. It then reloads the grid from page 0.
        view.findViewById(R.id.ll_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLayout.setRefreshing(true);
                loadBoardPage(0, true);
            }
        });

        //sort gender
        sortLayout = (LinearLayout) view.findViewById(R.id.ll_sort);
        connectTab = (TextView) view.findViewById(R.id.tv_connect);
        popularityTab = (TextView) view.findViewById(R.id.tv_popularity);
        genderLayout = (LinearLayout) view.findViewById(R.id.ll_gender);
        manTab = (TextView) view.findViewById(R.id.tv_man);
        womenTab = (TextView) view.findViewById(R.id.tv_women);
        // Each tab acts only when its value changes, so tapping the tab that is already selected
        // sends no request. The handler repaints the tabs before it starts the refresh load.
        connectTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(sortType != SortType.CONNECT)
                {
                    sortType = SortType.CONNECT;
                    updateSortTabs();
                    refreshLayout.setRefreshing(true);
                    loadBoardPage(0, true);
                }
            }
        });

        popularityTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(sortType != SortType.POPULARITY)
                {
                    sortType = SortType.POPULARITY;
                    updateSortTabs();
                    refreshLayout.setRefreshing(true);
                    loadBoardPage(0, true);
                }
            }
        });

        manTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(gender != Gender.MAN)
                {
                    gender = Gender.MAN;
                    updateGenderTabs();
                    refreshLayout.setRefreshing(true);
                    loadBoardPage(0, true);
                }
            }
        });

        womenTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(gender != Gender.WOMEN)
                {
                    gender = Gender.WOMEN;
                    updateGenderTabs();
                    refreshLayout.setRefreshing(true);
                    loadBoardPage(0, true);
                }
            }
        });

        // Paints the tabs for the gender chosen above and for the default sort, before the first
        // load runs.
        updateGenderTabs();
        updateSortTabs();

        //List
        liveGrid = (GridView) view.findViewById(R.id.gv_live);
        boardItems = new ArrayList<BoardEntry>();
        boardAdapter = new LiveListAdapter(getActivity(), boardItems);
        liveGrid.setAdapter(boardAdapter);
        liveGrid.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView v, int s) {
                Log.d("*****scroll****", s+"");
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Load the next page once the end of the grid is reached
                if(firstVisibleItem+visibleItemCount==totalItemCount){
                    // The totalItemCount != 0 check keeps an empty grid from counting as scrolled
                    // to its end. With total_page 3, the grid requests pages 0, 1 and 2, and then
                    // currentPage becomes 3 and stops further loads.
                    if(totalItemCount != 0 && loading == false && totalPages > currentPage)
                    {
                        // Asks for the page after the last one that succeeded. A page that failed
                        // leaves currentPage unchanged, so the next scroll to the end asks for it
                        // again.
                        loadBoardPage(currentPage, false);
                    }
                }
            }
        });

        liveGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions come from the grid itself, so they index into the same boardItems list
                // that the adapter shows.
                if(boardAdapter != null && boardAdapter.getCount() >= 1) {

                    BoardEntry item = (BoardEntry) boardAdapter.getItem(position);


                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                    ProfileDialog newFragment = new ProfileDialog();

                    newFragment.peerId = item.id;
                    newFragment.profileImgUrl = item.profileImgUrl;
                    newFragment.nickname = item.nickname;
                    newFragment.sex = item.sex;
                    newFragment.age = item.age;
                    newFragment.index = item.index;
                    newFragment.confirm =item.imgConfirm;
                    newFragment.distance = item.distance;
                    newFragment.content =item.profileMsg;
                    // Board entries have no location field parsed from the reply, so the dialog
                    // gets an empty location. Ranking taps pass the entry's own location instead.
                    newFragment.location = "";

                    transaction.add(R.id.dl_content_bg, newFragment, "PopupProfileDialog");
                    transaction.commit();
                }
            }

        });

        // The click handlers above read refreshLayout only when they run, which is after this
        // assignment.
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pull_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadBoardPage(0, true);
            }
        });
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        onSetupDone();

        // The first load is a refresh. The loading flag starts false, so the early return in
        // loadBoardPage cannot skip it.
        loadBoardPage(0, true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because onResume sets the flag, a visible hint that arrives before the fragment has
        // resumed does not reload.
        needsReload = true;
    }

    @Override
    public void setUserVisibleHint(boolean val) {
        super.setUserVisibleHint(val);
        // Reloads from page 0 only if onResume() has run at least once. needsReload is not cleared in
        // this class, so every later setUserVisibleHint(true) reloads as well.
        if(val == true && needsReload == true)
        {
            loadBoardPage(0, true);
        }
    }

    /**
     * CONNECT highlights the left half of the sort background. Any other sort highlights the right
     * half. The chosen tab gets the rank colour in bold, and the other tab gets the plain text
     * colour.
     */
    private void updateSortTabs()
    {
        if(sortType == SortType.CONNECT)
        {
            sortLayout.setBackgroundResource(R.mipmap.btn02_l);
            connectTab.setTextColor(getResources().getColor(R.color.color_rank));
            connectTab.setTypeface(Typeface.DEFAULT_BOLD);
            popularityTab.setTextColor(getResources().getColor(R.color.color_text));
            popularityTab.setTypeface(Typeface.DEFAULT);
        }else{
            sortLayout.setBackgroundResource(R.mipmap.btn02_r);
            connectTab.setTextColor(getResources().getColor(R.color.color_text));
            connectTab.setTypeface(Typeface.DEFAULT);
            popularityTab.setTextColor(getResources().getColor(R.color.color_rank));
            popularityTab.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    /**
     * WOMEN highlights the left half of the gender background, and any other value highlights the
     * right half. The colours and weights follow the same pattern as updateSortTabs.
     */
    private void updateGenderTabs()
    {
        if(gender == Gender.WOMEN)
        {
            genderLayout.setBackgroundResource(R.mipmap.btn02_l);
            womenTab.setTextColor(getResources().getColor(R.color.color_rank));
            womenTab.setTypeface(Typeface.DEFAULT_BOLD);
            manTab.setTextColor(getResources().getColor(R.color.color_text));
            manTab.setTypeface(Typeface.DEFAULT);
        }else{
            genderLayout.setBackgroundResource(R.mipmap.btn02_r);
            womenTab.setTextColor(getResources().getColor(R.color.color_text));
            womenTab.setTypeface(Typeface.DEFAULT);
            manTab.setTextColor(getResources().getColor(R.color.color_rank));
            manTab.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    private void loadRanking()
    {
        // The ranking request takes a one-letter sex code, while loadBoardPage sends a word for
        // the same gender.
        String sex = "m";
        if(gender == Gender.WOMEN)
        {
            sex = "f";
        }

        // Takes a snapshot of the counter without incrementing it. This ties the ranking reply to
        // the board load that called this method, so a newer board load causes this reply to be
        // dropped.
        final int request = requests;
        ApiClient apiClient = new ApiClient(getActivity());
        apiClient.getRankingRealTimeList(sex, new ResponseCallback() {
            @Override
            public void onResponseResult(final boolean success, final String result) {
                if(getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // Left, or a newer board load has been sent since: it loads its own ranking.
                        if(getActivity() == null || request != requests) return;
                        if(success)
                        {
                            // The list is cleared before parsing begins. If a JSONException occurs
                            // partway through, the entries parsed before it are kept and shown,
                            // and the rest are lost.
                            rankingItems.clear();
                            try {
                                JSONObject resultJson = new JSONObject(result);
                                if("success".equals(resultJson.getString("result"))) {
                                    JSONArray rankingListJson = new JSONArray(resultJson.getString("rankingList"));
                                    for(int i = 0 ; i < rankingListJson.length() ; i++)
                                    {
                                        JSONObject item = rankingListJson.getJSONObject(i);
                                        RankingEntry itemData = new RankingEntry();
                                        itemData.id = item.getString("id");
                                        itemData.sex = item.getString("sex");
                                        itemData.videoState = item.getString("statevideo");
                                        itemData.imgConfirm = item.getString("img_confirm");
                                        itemData.nickname = item.getString("nickname");
                                        itemData.age = item.getString("age");
                                        itemData.profileImgUrl = item.getString("pro_img_url");
                                        // Rank comes from the position in the reply, not from a
                                        // field in it. The third element becomes rank 3.
                                        itemData.rank = i + 1;
                                        itemData.latitude = item.getString("latitude");
                                        itemData.longitude = item.getString("longitude");
                                        itemData.profileMsg = item.getString("profile_msg");
                                        itemData.index = item.getString("ind");
                                        itemData.location = item.getString("location");
                                        // Entries that do not allow video get state "1"
                                        if(!CommonUtils.isDebuggable(getActivity())) {
                                            String allow_video = item.getString("allow_video");
                                            if (!TextUtils.isEmpty(allow_video) && allow_video.equals("n")) {
                                                itemData.videoState = "1";
                                            }
                                        }
                                        rankingItems.add(itemData);
                                    }

                                }

                            }catch (JSONException e) {
                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                            // The strip scrolls back to the first entry whenever a new list
                            // arrives, even when parsing failed.
                            rankingList.scrollToPosition(0);
                            rankingAdapter.notifyDataSetChanged();
                        }else{
                            // A failed request keeps the old ranking list on screen and only shows
                            // a toast.
                            Toast.makeText(getActivity(), getResources().getString(R.string.fail_to_connect) + "1", Toast.LENGTH_SHORT).show();
                        }

                        // The loading flag is cleared only here, and only for the latest request.
                        // If a newer load has replaced this one, the flag stays set until the
                        // newer load's ranking reply arrives.
                        loading = false;
                    }
                });
            }
        });
    }

    /**
     * Called with pageNum 0 and isRefresh true to restart the grid, or with currentPage and false
     * to append the next page.
     */
    private void loadBoardPage(final int pageNum, final Boolean isRefresh) {
        // loading is set here and cleared only at the end of the ranking callback in loadRanking,
        // which runs after every board response. A next page asked for while a request is in
        // flight sends nothing; a refresh goes, and the replies to the older request are dropped.
        if(loading == true && !isRefresh) return;
        loading = true;
        // The pre-increment gives this load a number larger than any earlier one, and both
        // callbacks compare against that number to drop outdated replies.
        final int request = ++requests;
        if(isRefresh)
        {
            // Resetting the page and the scroll position happens at once. The old entries stay in
            // the grid until a successful reply clears them, so a failed refresh keeps them.
            currentPage = 0;
            liveGrid.setSelection(0);
        }

        String userSex = MyApplication.getSex();
        String latitude = MyApplication.getLatitude();
        String longitude = MyApplication.getLongitude();
        String countryCode = MyApplication.getLocation();
        String location = MyApplication.getCity1();
        String location1 = MyApplication.getCity2();

        // Apart from page, gender and sort, the request parameters are fixed strings or values
        // read from MyApplication, so they do not depend on anything in this fragment.
        String live = "all";

        String ind = "전세계";
        String sort = sortType == SortType.CONNECT ? "접속순" : "인기순";
        String sex = gender == Gender.MAN ? "남자" : "여자";

        ApiClient apiClient = new ApiClient(getActivity());
        // The page number is sent as a string. The callback is delivered off the UI thread, so it
        // moves its work onto the UI thread with runOnUiThread.
        apiClient.getVideoBoardList(userSex, longitude, latitude, countryCode, location, location1, live, Integer.toString(pageNum), 1, sex, ind, sort, new ResponseCallback() {
            @Override
            public void onResponseResult(final boolean success, final String result) {
                if(getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // Left, or a newer load has been sent since: its reply is shown instead.
                        if(getActivity() == null || request != requests) return;

                        // Turned off on every reply to the latest load, including failures.
                        refreshLayout.setRefreshing(false);

                        if(success) {

                            try {
                                JSONObject boardResult = new JSONObject(result);
                                // A reply whose result field is not "success" changes nothing: the
                                // list is not cleared and the page counter does not move.
                                if ("success".equals(boardResult.getString("result"))) {
                                    if(isRefresh)
                                    {
                                        // The clear happens only once a successful reply has
                                        // arrived, so the grid never goes blank while a request is
                                        // still in flight.
                                        boardItems.clear();
                                    }
                                    totalPages = Integer.parseInt(boardResult.getString("total_page"));
                                    JSONArray boardListJson = new JSONArray(boardResult.getString("boardList"));
                                    for(int i = 0 ; i < boardListJson.length() ; i++)
                                    {
                                        JSONObject item = boardListJson.getJSONObject(i);
                                        BoardEntry itemData = new BoardEntry();
                                        itemData.id = item.getString("id");
                                        itemData.sex = item.getString("sex");
                                        itemData.nickname = item.getString("nickname");
                                        itemData.age = item.getString("age");
                                        itemData.index = item.getString("ind");
                                        itemData.profileImgUrl = item.getString("profile_img_url");
                                        itemData.profileMsg = item.getString("profile_msg");
                                        itemData.videoState = item.getString("statevideo");
                                        itemData.imgConfirm = item.getString("img_confirm");

                                        // Entries that do not allow video get state "1"
                                        if(!CommonUtils.isDebuggable(getActivity())) {
                                            String allow_video = item.getString("allow_video");
                                            if (!TextUtils.isEmpty(allow_video) && allow_video.equals("n")) {
                                                itemData.videoState = "1";
                                            }
                                        }

                                        boardItems.add(itemData);
                                    }
                                    // The counter moves only after a page has parsed completely. A
                                    // JSONException skips both this step and the adapter notify,
                                    // although any entries added before the error stay in
                                    // boardItems.
                                    currentPage++;
                                    boardAdapter.notifyDataSetChanged();
                                }
                            } catch (JSONException e) {
                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // The ranking load also clears the loading flag
                        loadRanking();
                    }
                });
            }
        });
    }
    private void onSetupDone() {

    }

    @Override
    public void onItemClick(View view, int position) {
        // The position comes from the ranking strip, so it indexes into rankingItems through the
        // adapter.
        RankingEntry item = rankingAdapter.getItem(position);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        ProfileDialog newFragment = new ProfileDialog();
        newFragment.peerId = item.id;
        newFragment.profileImgUrl = item.profileImgUrl;
        newFragment.nickname = item.nickname;
        newFragment.sex = item.sex;
        newFragment.age = item.age;
        newFragment.index = item.index;
        newFragment.confirm =item.imgConfirm;
        newFragment.distance = item.distance;
        newFragment.content =item.profileMsg;
        // Unlike the grid handler, this handler passes the ranking entry's own location, taken
        // from the reply's "location" field.
        newFragment.location = item.location;

        transaction.add(R.id.dl_content_bg, newFragment, "PopupProfileDialog");
        transaction.commit();
    }
}
