package io.veltelor.veltelor.social.pinterest;

import android.content.Context;
import android.util.Log;

import com.c.a.a.b_2;
import com.c.a.a.c_2;
import com.c.a.a.d_2;
import com.c.a.a.g;

import io.veltelor.veltelor.util.SocialPostTracker;

import java.util.List;

/**
 * Keeps the board ID in static state, so every caller in the app shares one board ID.
 */
public class PinterestBoards {

    private BoardListener boardListener;

    /**
     * This is null until one of the board callbacks below sets it.
     */
    public static String boardId;
    public static boolean initialized = false;

    /**
     * Initialize the connection to Pinterest SDK
     *
     * @param context the Context of this application
     */
    public static void init(Context context) {
        c_2.D(context, "YOUR_PINTEREST_APP_ID");
        // Boards are fetched right after setup so that boardId gets filled in.
        fetchBoards();
    }

    public static void setBoardId(String boardId) {
        PinterestBoards.boardId = boardId;
    }

    /**
     * Make a Pinterest API call to fetch all boards
     */
    public static void fetchBoards() {
        Log.d("DEBUG_LOG", "Getting all boards Pinterest!");

        // The field list includes name, which findBoardByName compares against.
        c_2.agW()
                .b("id,name,description,creator,image,counts,created_at",
                        new b_2() {
                            @Override
                            public void a(g response) {
                                super.a(response);

                                Log.d("DEBUG_LOG", "Pinterest: User logged" +
                                        " -> boards fetched");

                                // Make sure that Veltelor board exists
                                ensureVeltelorBoard(response.ahe());
                            }

                            @Override
                            public void a(d_2 error) {
                                super.a(error);

                                Log.e("ERROR_LOG",  "Pinterest: User not " +
                                        "logged -> can not fetch boards: " +
                                        error.toString());
                                error.ahc();
                            }
                        });
    }

    /**
     * Make sure that Veltelor board exists. Save ID of that board.
     *
     * @param boards a List of all boards
     */
    private static void ensureVeltelorBoard(List<com.c.a.a.a_2> boards) {
        // The match is exact and case-sensitive. A board named "veltelor" does not count, and
        // another "Veltelor" board would be created.
        com.c.a.a.a_2 board = findBoardByName(boards, "Veltelor");

        if (board != null) {
            Log.d("DEBUG_LOG", "Pinterest: Veltelor board exists. " +
                    "Updating board ID");

            boardId = board.agV();
        } else {
            // A board is only created when no board has that exact name. Once one exists, repeated
            // fetches reuse its ID instead of adding duplicates.
            c_2.agW().a("Veltelor", "", new b_2() {
                @Override
                public void a(g response) {
                    super.a(response);

                    Log.d("DEBUG_LOG", "Pinterest: Veltelor board did not exist" +
                            " -> created new board");

                    setBoardId(response.ahd().agV());
                }

                @Override
                public void a(d_2 error) {
                    super.a(error);

                    Log.e("ERROR_LOG", "Pinterest: Failed creating Veltelor board: " +
                            error.toString());
                }
            });
        }
    }

    /**
     * Find a board from board list by its name
     *
     * @param boards a List of Pinterest boards
     * @param name the name of the board
     * @return the Pinterest board
     */
    private static com.c.a.a.a_2 findBoardByName(List<com.c.a.a.a_2> boards, String name) {
        // Returns the first match, so if several boards share a name the earliest in the list
        // wins. An empty list gives null.
        for(com.c.a.a.a_2 board: boards) {
            if (board.getName().equals(name)) return board;
        }

        return null;
    }

    public interface BoardListener {
    }

    public void setBoardListener(SocialPostTracker boardListener) {
        this.boardListener = boardListener;
    }
}
