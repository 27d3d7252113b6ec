/*
 * Shows a list of rule results in a RecyclerView, with one item_run_rule row for each entry and
 * the row's tv_rule_item text set from the entry's msg. The adapter owns its rules list. Callers
 * pass in new data through notifyRuleChange, which replaces the list contents and redraws every
 * row. bind then reads the list by position whenever a row is shown.
 */
package com.mirafen.zz.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mirafen.commonModule.util.LogUtil
import com.mirafen.runningModule.rule.RunRuleResultInfo
import com.mirafen.zz.R

class RuleListAdapter(val context: Context): RecyclerView.Adapter<RuleListAdapter.ViewHolder>() {

    companion object {
        private const val TAG = "RuleListAdapter"
    }

    var rules = ArrayList<RunRuleResultInfo>()
        private set

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_run_rule,viewGroup,false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.bind(position)
    }

    override fun getItemCount(): Int {
        return rules.size
    }

    /**
     * The input is copied before clearing so that passing the adapter's own rules list still
     * works; clearing first would empty both lists.
     */
    fun notifyRuleChange(ruleList: ArrayList<RunRuleResultInfo>) {
        val items = ArrayList(ruleList)
        rules.clear()
        rules.addAll(items)
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        fun bind(position: Int) {
            try {
                val rule = rules[position]
                val tvItemRule = itemView.findViewById<TextView>(R.id.tv_rule_item)
                tvItemRule.text = rule.msg.takeIf { it.isNotEmpty() } ?: ""
            }catch (e:Exception) {
                LogUtil.e(TAG,"ex -> ${e.message}")
            }

        }
    }
}
