/*
 * Runnable fired at a fixed rate. Each tick is handed to the background executor, where the
 * overlay rescans the app's windows, so the scheduling thread does no window work.
 */
package app.touch;

import app.support.BackgroundExecutor;

class PollTask implements Runnable
{
    final TouchOverlay touchOverlay;

    PollTask(TouchOverlay touchOverlay)
    {
        this.touchOverlay = touchOverlay;
    }

    @Override
    public void run()
    {
        BackgroundExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                touchOverlay.updateTouches();
            }
        });
    }
}
