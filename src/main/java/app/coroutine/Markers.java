package app.coroutine;

import kotlinx.coroutines.internal.Symbol;

/**
 * Shared sentinels, each a distinct instance, so they can be told apart from any stored value by
 * reference.
 */
public abstract class Markers {
   /**
    * 表示 null 的 Symbol
    * <p>A Symbol that stands for null.</p>
    */
   public static final Symbol NULL_MARKER = new Symbol("NULL");

   /**
    * 未初始化状态的标识符
    * <p>
    * An identifier of the uninitialized state.
    */
   public static final Symbol UNINITIALIZED_MARKER = new Symbol("UNINITIALIZED");

   /**
    * 完成状态的标识符
    * <p>
    * An identifier of the done state.
    */
   public static final Symbol DONE_MARKER = new Symbol("DONE");

}
