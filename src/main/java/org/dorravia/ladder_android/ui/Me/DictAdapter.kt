/*
 * Lists saved unknown words in a RecyclerView, each row showing the word and when it was saved.
 * onCreateViewHolder inflates a row layout, onBindViewHolder passes the word at that position to
 * the holder, and a tap on a row opens a dictionary popup for that word. The list is fixed at
 * construction, and the adapter never notifies changes.
 */
package org.dorravia.ladder_android.ui.Me

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date

import org.dorravia.ladder_android.R
import org.dorravia.ladder_android.model.UnknownWords
import org.dorravia.ladder_android.ui.common.DictPopupWindow

class DictAdapter(var context: Context, val words: List<UnknownWords>) : RecyclerView.Adapter<DictAdapter.MyViewHolder>()
{
    override fun getItemCount(): Int
    {
        return words.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int)
    {
        holder.setData(words.get(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder
    {
        val itemView = LayoutInflater.from(context).inflate(R.layout.unknownwordview, parent,false)
        return MyViewHolder(itemView)
    }

    /**
     * An inner class, so that the click listener can reach the adapter's context for the popup.
     */
    inner class MyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
    {
        fun setData(word: UnknownWords?)
        {
            val textView = itemView.findViewById<TextView>(R.id.textView)

            // A null entry in the list throws here, because of the non-null assertion.
            textView.text = word!!.word

            // The stored date is read as milliseconds since the epoch.
            val date = Date(word.date)
            // The formatter is rebuilt on every bind and uses the device's default locale and time
            // zone.
            val sdf = SimpleDateFormat("yyyy.MM.dd HH:mm")
            val dateTextView = itemView.findViewById<TextView>(R.id.dateTextView)
            dateTextView.text = sdf.format(date)

            // Tapping a word shows its dictionary popup
            itemView.setOnClickListener(object : View.OnClickListener
            {
                // The listener is replaced on each bind, so a recycled row always opens the word
                // it currently shows.
                override fun onClick(v: View?)
                {
                    // The popup is anchored to the tapped row's view.
                    val popup = DictPopupWindow(this@DictAdapter.context)
                    popup.popup(itemView, word.word)
                }
            })
        }
    }
}
