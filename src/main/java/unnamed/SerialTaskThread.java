/*
 * Runs submitted Runnables one at a time on this thread's looper. enqueue posts a task straight
 * away only when none is running. Each later task is posted only after notifyTaskFinished sends
 * message 0. The thread must be started and initHandler called before either method is used.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.LinkedList;
import java.util.Queue;

public class SerialTaskThread extends HandlerThread {
  private final Queue<Runnable> taskQueue = new LinkedList<>();
  private boolean busy;
  private Handler handler;

  public SerialTaskThread(String name) {
    super(name);
  }

  public synchronized void enqueue(Runnable task){
    synchronized (taskQueue){
      taskQueue.add(task);
      if(!busy){
        busy=true;
        handler.post(taskQueue.remove());
      }
    }
  }

  public void initHandler() {
    handler=new Handler(getLooper(), new Handler.Callback() {
      @Override
      public boolean handleMessage(Message message) {
        boolean processed = false;
        if(message.what == 0){
          synchronized(taskQueue){
            // An empty queue clears busy, so the next enqueue posts its task at once instead of
            // waiting for a message.
            if(taskQueue.isEmpty())
              busy=false;
            else
              handler.post(taskQueue.remove());
            processed = true;
          }
        }
        return processed;
      }
    });
  }

  public void notifyTaskFinished() {
    handler.sendEmptyMessage(0);
  }
}
