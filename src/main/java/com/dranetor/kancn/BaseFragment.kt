/*
 * Base for fragments that inflate getLayoutId and then bind it. onViewCreated builds the VB
 * binding by reflection before initView runs. So binding is ready inside initView, but reading it
 * before onViewCreated throws.
 */
package com.dranetor.kancn

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

abstract class BaseFragment<VB : Any> : Fragment() {
    lateinit var binding: VB

    abstract fun getLayoutId(): Int

    /**
     * Called once the view and its binding exist.
     */
    abstract fun initView()

    abstract fun getIndex(): Int

    /**
     * True when the fragment handled the back press.
     */
    open fun onBackPressed(): Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = bindingOf(view)
        initView()
    }

    /**
     * Calls bind(View) of the binding class given as VB.
     */
    @Suppress("UNCHECKED_CAST")
    private fun bindingOf(view: View): VB {
        var type: Type = javaClass
        // Climbs superclasses to the first parameterized one; for example, a fragment declared as
        // BaseFragment<FragmentMyBinding> yields FragmentMyBinding. A type argument that is not a
        // class makes the cast throw.
        while (type !is ParameterizedType) type = (type as Class<*>).genericSuperclass
        // invoke(null) needs a static bind(View), which the bindings' @JvmStatic provides.
        return (type.actualTypeArguments[0] as Class<*>).getMethod("bind", View::class.java).invoke(null, view) as VB
    }
}
