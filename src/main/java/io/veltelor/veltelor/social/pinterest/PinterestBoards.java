package io.veltelor.veltelor.social.pinterest;

import android.content.Context;
import android.util.Log;

import com.pinterest.android.pdk.PDKCallback;
import com.pinterest.android.pdk.PDKClient;
import com.pinterest.android.pdk.PDKException;
import com.pinterest.android.pdk.PDKResponse;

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
        PDKClient.configureInstance(context, "YOUR_PINTEREST_APP_ID");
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
        PDKClient.getInstance()
                .getMyBoards("id,name,description,creator,image,counts,created_at",
                        new PDKCallback() {
                            @Override
                            public void onSuccess(PDKResponse response) {
                                super.onSuccess(response);

                                Log.d("DEBUG_LOG", "Pinterest: User logged" +
                                        " -> boards fetched");

                                // Make sure that Veltelor board exists
                                ensureVeltelorBoard(response.getBoardList());
                            }

                            @Override
                            public void onFailure(PDKException error) {
                                super.onFailure(error);

                                Log.e("ERROR_LOG",  "Pinterest: User not " +
                                        "logged -> can not fetch boards: " +
                                        error.toString());
                                error.getDetailMessage();
                            }
                        });
    }

    /**
     * Make sure that Veltelor board exists. Save ID of that board.
     *
     * @param boards a List of all boards
     */
    private static void ensureVeltelorBoard(List<com.pinterest.android.pdk.PDKBoard> boards) {
        // The match is exact and case-sensitive. A board named "veltelor" does not count, and
        // another "Veltelor" board would be created.
        com.pinterest.android.pdk.PDKBoard board = findBoardByName(boards, "Veltelor");

        if (board != null) {
            Log.d("DEBUG_LOG", "Pinterest: Veltelor board exists. " +
                    "Updating board ID");

            boardId = board.getUid();
        } else {
            // A board is only created when no board has that exact name. Once one exists, repeated
            // fetches reuse its ID instead of adding duplicates.
            PDKClient.getInstance().createBoard("Veltelor", "", new PDKCallback() {
                @Override
                public void onSuccess(PDKResponse response) {
                    super.onSuccess(response);

                    Log.d("DEBUG_LOG", "Pinterest: Veltelor board did not exist" +
                            " -> created new board");

                    setBoardId(response.getBoard().getUid());
                }

                @Override
                public void onFailure(PDKException error) {
                    super.onFailure(error);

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
    private static com.pinterest.android.pdk.PDKBoard findBoardByName(List<com.pinterest.android.pdk.PDKBoard> boards, String name) {
        // Returns the first match, so if several boards share a name the earliest in the list
        // wins. An empty list gives null.
        for(com.pinterest.android.pdk.PDKBoard board: boards) {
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
