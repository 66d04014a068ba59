select j.CONTEXT_ID as device, avg(j.rttMonLatestJitterOperTable$rttMonLatestJitterOperMOS) as mos,
avg(j.rttMonLatestJitterOperTable$rttMonLatestJitterOperAvgJitter) as avg_jitter,
avg((j.rttMonLatestJitterOperTable$rttMonLatestJitterOperOWAvgSD + j.rttMonLatestJitterOperTable$rttMonLatestJitterOperOWAvgDS) / 2) as latency,
avg(cast(j.rttMonLatestJitterOperTable$rttMonLatestJitterOperPacketLossSD + j.rttMonLatestJitterOperTable$rttMonLatestJitterOperPacketLossDS as double) * 100
/ nullif(e.rttMonEchoAdminTable$rttMonEchoAdminNumPackets, 0)) as packet_loss
from users.*.devices.*:rttMonLatestJitterOperTable as j, users.*.devices.*:rttMonEchoAdminTable as e
where j.CONTEXT_ID = e.CONTEXT_ID and j.rttMonLatestJitterOperTable$entryIndex = e.rttMonEchoAdminTable$entryIndex
group by j.CONTEXT_ID
order by mos
