package com.kyle.baserecyclerview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Stand-in for the kyle recycler view library, which is not served: rows of one layout, each handed to
 * convert through the bind(View) of the binding class given as VB.
 */
abstract class BaseAdapter<T, VB : Any>(private val layoutId: Int) : RecyclerView.Adapter<BaseAdapter.Holder>() {
    var data: List<T> = ArrayList()
    lateinit var context: Context

    class Holder(view: View, val binding: Any) : RecyclerView.ViewHolder(view)

    abstract fun convert(binding: VB, position: Int, item: T)

    fun setNewInstance(list: List<T>?) {
        data = list ?: ArrayList()
        notifyDataSetChanged()
    }

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        context = parent.context
        val view = LayoutInflater.from(context).inflate(layoutId, parent, false)
        var type: Type = javaClass
        while (type !is ParameterizedType) type = (type as Class<*>).genericSuperclass
        return Holder(view, (type.actualTypeArguments[1] as Class<*>).getMethod("bind", View::class.java).invoke(null, view)!!)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: Holder, position: Int) {
        convert(holder.binding as VB, position, data[position])
    }
}
