package app.crash;

import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.util.ObjectUtils;

import java.util.ArrayList;
import java.util.HashMap;

import app.support.CollectionUtils;

public class StackTraceGrouper {
    /**
     * Appends one FrameInfo per distinct run to output without clearing it. Immediate repeats
     * raise count, and a repeated sequence is folded into its first copy under a shared group
     * number; for example A B A B gives [A count 2, B count 2], both in group 1.
     */
    public static void groupFrames(StackTraceElement[] elements, ArrayList<CrashInfo.FrameInfo> output) {
        HashMap<String, ArrayList<Integer>> seenFrames = new HashMap<String, ArrayList<Integer>>();
        ArrayList<Integer> suspectedGroups = new ArrayList<Integer>();

        //index into elements of where loop was detected
        int loopStartFrame = -1;
        //length of detected loop of frames to group
        int loopLength = 0;
        //ID of the next group
        int groupIndex = 1;

        for (int frameIndex = 0; frameIndex < elements.length; frameIndex++) {
            StackTraceElement element = elements[frameIndex];
            String frame = element == null ? null : element.toString();
            boolean groupEntrance = false;

            //got a suspected group that hasn't ended yet
            if (suspectedGroups.isEmpty() == false) {
                //getting index of start of suspected group and trimming suspectedGroups.
                int positiveGroupIndex = trimMismatches(suspectedGroups, frame, loopLength, elements);

                //if we trimmed out all suspected groups
                if (suspectedGroups.size() == 0) {
                    //add frames of the last remaining suspected group to output.
                    for (int i = positiveGroupIndex; i < positiveGroupIndex + loopLength; i++) {
                        // Every candidate broke off, so the partly matched frames are written out
                        // as plain frames.
                        addFrame(elements[i].toString(), output);
                    }
                } else {
                    //look for a suspected group whose repetition reaches the loop start.
                    int suspectedIndex = 0;
                    while (suspectedIndex < suspectedGroups.size()) {
                        // A candidate whose start plus loopLength reaches loopStartFrame has
                        // matched one full period, which is loopLength + 1 frames long.
                        if (suspectedGroups.get(suspectedIndex) + loopLength != loopStartFrame) {
                            suspectedIndex++;
                            continue;
                        }

                        //last valid group finished, going to check whether it is a group.
                        boolean limitReached = false;
                        //1 is added since that is the index where we are.
                        int limitFrame = output.size() - (loopLength + 1);

                        // Walks back over the last loopLength + 1 output entries, which are the
                        // first copy of the loop.
                        for (int i = output.size() - 1; i >= 0 && i >= limitFrame; i--) {
                            CrashInfo.FrameInfo frameInfo = output.get(i);

                            //if it is a start of a loop store index of last occurrence. After revisiting whole group
                            //it will reference value of the valid group group start
                            if (i == limitFrame) {
                                // The loop's first frame keeps only its latest index so that a
                                // further repetition is matched against it; the other frames
                                // forget their indices and start detection afresh.
                                keepLastOccurrence(frameInfo.trace, seenFrames);
                            } else {
                                clearOccurrences(frameInfo.trace, seenFrames);
                            }

                            //disabling group if one frame inside occurred more than twice.
                            if (++frameInfo.count > 2) {
                                // A frame counted more than twice keeps its earlier group, and
                                // groupIndex is not advanced, so the next group reuses this
                                // number.
                                limitReached = true;
                                continue;
                            } else {
                                frameInfo.group = groupIndex;
                            }
                        }

                        if (!limitReached) {
                            groupIndex++;
                        }

                        //group finished being checked
                        suspectedGroups.clear();
                        groupEntrance = true;
                        break;
                    }

                    //when reached last frame and suspected group was not resolved (no group saved into output)
                    if (!groupEntrance && frameIndex == elements.length - 1) {
                        //retrieving index of first suspected winner to write correct part of stack trace.
                        int firstWinningIndex = suspectedGroups.get(0);
                        //writing all frames of the group to output
                        for (int i = firstWinningIndex; i < firstWinningIndex + loopLength; i++) {
                            addFrame(elements[i].toString(), output);
                        }
                        //and at last adding last frame which did not match the group.
                        addFrame(frame, output);
                        // The last frame was reached while a match was still open: the first
                        // candidate's frames and the current frame are flushed, and the walk ends.
                        break;
                    }

                    //increasing length while checking suspected group.
                    loopLength++;
                }
            }

            //indices of earlier occurrences of the current frame.
            ArrayList<Integer> indices = seenFrames.get(frame);
            if (indices == null) {
                indices = new ArrayList<Integer>();
                seenFrames.put(frame, indices);
            }

            // While a match is open, frames are held back; they later become either count
            // increments on a group or a flushed run.
            if (!groupEntrance && suspectedGroups.isEmpty()) {

                //if there were no duplicates
                if (indices.isEmpty()) {
                    addFrame(frame, output);
                } else {
                    int lastOccurrenceIndex = indices.get(indices.size() - 1);
                    //if frame is repeated immediately
                    if (lastOccurrenceIndex == frameIndex - 1) {
                        // For example, A A A becomes one entry with count 3.
                        output.get(output.size() - 1).count++;
                    } else if (frameIndex == elements.length - 1) {
                        // The last frame cannot open a loop, so it is written out as a plain frame.
                        addFrame(frame, output);
                    } else {
                        //adding suspected group
                        suspectedGroups.addAll(indices);
                        // Every earlier index of this frame becomes a candidate loop start; the
                        // next frame is compared with the frame one past each candidate.
                        loopStartFrame = frameIndex - 1;
                        loopLength = 1;
                    }
                }
            }

            //appending current frame exactly once;
            if (!groupEntrance) {
                // Every position is recorded except the frame that closes a group.
                indices.add(frameIndex);
            }
        }
    }

    private static void addFrame(String frame, ArrayList<CrashInfo.FrameInfo> output) {
        CrashInfo.FrameInfo frameInfo = new CrashInfo.FrameInfo();
        frameInfo.trace = frame;
        frameInfo.count = 1;
        output.add(frameInfo);
    }

    /**
     * Drops the candidates whose frame at offset loopLength differs from frame. Returns the
     * removed start only when it was the sole candidate left, otherwise -1.
     */
    private static int trimMismatches(ArrayList<Integer> suspectedGroups, String frame, int loopLength, StackTraceElement[] stackTrace) {
        int positiveGroup = -1;

        for (int i = 0; i < suspectedGroups.size(); i++) {
            int suspectedGroupIndex = suspectedGroups.get(i);

            // If this occurrence of the current frame is broken...
            if (!ObjectUtils.equals(frame, stackTrace[suspectedGroupIndex + loopLength].toString())) {
                //this group was the winner, refer it
                if (suspectedGroups.size() == 1) {
                    positiveGroup = suspectedGroups.get(0);
                }

                suspectedGroups.remove(i);
                i--;
            }
        }

        return positiveGroup;
    }

    /**
     * Reduces the index list to its last entry, for example [2, 5, 9] to [9]; a missing or empty
     * list is left alone.
     */
    private static void keepLastOccurrence(String frame, HashMap<String, ArrayList<Integer>> seenFrames) {
        ArrayList<Integer> frameIndices = seenFrames.get(frame);

        if (!CollectionUtils.isEmptyList(frameIndices)) {
            Integer lastIndex = frameIndices.get(frameIndices.size() - 1);
            frameIndices.clear();
            frameIndices.add(lastIndex);
        }
    }

    private static void clearOccurrences(String frame, HashMap<String, ArrayList<Integer>> seenFrames) {
        ArrayList<Integer> frameIndices = seenFrames.get(frame);

        if (frameIndices != null) {
            frameIndices.clear();
        }
    }
}
