select j.CONTEXT_ID as device,
cast(avg(cast(j.rttMonLatestJitterOperTable$rttMonLatestJitterOperMOS as double)) as bigint) as mos,
cast(avg(cast(j.rttMonLatestJitterOperTable$rttMonLatestJitterOperAvgJitter as double)) as bigint) as avg_jitter,
cast(avg((cast(j.rttMonLatestJitterOperTable$rttMonLatestJitterOperOWAvgSD as double) + cast(j.rttMonLatestJitterOperTable$rttMonLatestJitterOperOWAvgDS as double)) / 2) as bigint) as latency,
avg((cast(j.rttMonLatestJitterOperTable$rttMonLatestJitterOperPacketLossSD as double) + cast(j.rttMonLatestJitterOperTable$rttMonLatestJitterOperPacketLossDS as double)) * 100
/ nullif(cast(e.rttMonEchoAdminTable$rttMonEchoAdminNumPackets as double), 0)) as packet_loss
from users.*.devices.*:rttMonLatestJitterOperTable as j, users.*.devices.*:rttMonEchoAdminTable as e
where j.CONTEXT_ID = e.CONTEXT_ID and j.rttMonLatestJitterOperTable$entryIndex = e.rttMonEchoAdminTable$entryIndex
and e.rttMonEchoAdminTable$rttMonEchoAdminNumPackets is not null
group by j.CONTEXT_ID
order by mos
